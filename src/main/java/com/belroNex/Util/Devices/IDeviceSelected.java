package com.belroNex.Util.Devices;

/**
 * Callback for a chosen device; the boolean is passed back unchanged.
 */
public interface IDeviceSelected<D> {
    /**
     * Notify the device has been selected
     * @param device the selected device
     * @return the result of handling the selection
     */
    boolean deviceSelected(D device);
}
