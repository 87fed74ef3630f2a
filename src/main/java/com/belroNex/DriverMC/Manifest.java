/*
 * Declares the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.belroNex.DriverMC;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.belroNex.DriverMC.permission.C2D_MESSAGE";
  }
}
