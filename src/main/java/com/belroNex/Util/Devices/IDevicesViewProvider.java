/*
 * Supplies the view as a Class object through getView.
 */
package com.belroNex.Util.Devices;

public interface IDevicesViewProvider {
    public Class getView();
}
