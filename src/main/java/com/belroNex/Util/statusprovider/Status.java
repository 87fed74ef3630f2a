/*
 * Device status values; StatusProvider starts at None until a different value is reported.
 */
package com.belroNex.Util.statusprovider;

public enum Status
{
    None, Online, Offline
}
