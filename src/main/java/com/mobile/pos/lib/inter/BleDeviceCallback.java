package com.mobile.pos.lib.inter;

import com.mobile.pos.lib.Socket.POSBleDevice;

/**
 * Both callbacks pass a status code together with the device it concerns.
 */
public interface BleDeviceCallback {

    /**
     * 返回状态
     *
     * @param status 当前状态标识
     * @param msg    相关设备
     */
    void onDeviceStatus(int status, POSBleDevice msg);

    /**
     * 返回错误信息
     *
     * @param status 错误标识
     * @param msg    相关设备
     */
    void onDeviceError(int status, POSBleDevice msg);
    
}
