/*
 * Lets callers ask whether an object acts as an OBD device for a given ID.
 */
package com.belroNex.Util.obd;

public interface IOBDDevice {

    boolean isOBD(int id);

}
