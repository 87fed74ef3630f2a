/*
 * Exposes the card-reader operations of IPOSSwipe through one shared instance that forwards calls
 * to a POSCSwipeController built in the private constructor. Every method except getSDKVersion
 * delegates directly, so results and callbacks come from the controller.
 */
package com.mobile.pos.lib.inter;

import android.app.Application;

import com.mobile.pos.lib.Socket.POSBleDevice;

public class POSSwipe implements IPOSSwipe {

    /**
     * Lazily created on the first getInstance call and kept for the process, so later Application
     * arguments are ignored.
     */
    private static IPOSSwipe swiper;
    private POSCSwipeController controller;

    private POSSwipe(Application application) {
        controller = new POSCSwipeController(application);
    }

    public static IPOSSwipe getInstance(Application application) {
        // Not synchronized: two threads calling at once can each see null and build separate
        // controllers.
        if (swiper == null) {
            swiper = new POSSwipe(application);
        }
        return swiper;
    }

    @Override
    public void connectDevice(String macAddress, long timeoutSeconds) {
        controller.connectDevice(macAddress, timeoutSeconds);
    }

    @Override
    public void startScan(String[] macAddresses, long timeoutSeconds) {
        controller.startScan(macAddresses, timeoutSeconds);
    }

    @Override
    public void stopScan() {
        controller.stopScan();
    }

    @Override
    public boolean isConnecting() {
        return controller.isConnecting();
    }

    @Override
    public boolean isConnected() {
        return controller.isConnected();
    }

    @Override
    public void disconnectDevice() {
        controller.disconnectDevice();
    }

    @Override
    public void setSwipeListener(POSSwipeListener swiperControllerListener) {
        // Only the controller receives the listener; this class keeps no reference of its own.
        controller.setM_swipeControllerListener(swiperControllerListener);
    }

    @Override
    public String getSDKVersion() {
        // Fixed string, not read from the controller or device.
        return "SS_SDK_1.0.3";
    }

    @Override
    public boolean importMKey(String key) {
        // Returns the controller's boolean as is; no extra checks happen here.
        return controller.importMainKey(key);
    }

    @Override
    public boolean importWKey(String key,String pinKey, String macKeyCheckValue) {
        return controller.importWorkingKey(key, pinKey,macKeyCheckValue);
    }

    @Override
    public String calcMac(String data) {
        return controller.calcMac(data);
    }

    @Override
    public String encryptPin(String pin) {
        return controller.encryptPin(pin);
    }

    @Override
    public void getDeviceInfo() {
        controller.getDeviceInfo();
    }

    @Override
    public void startSwipe(int amount, String transDate,long timeoutSeconds) {
        controller.startSwipe(amount, transDate,timeoutSeconds);
    }

    @Override
    public void cancelTrans() {
        controller.cancelTrans();
    }

    @Override
    public void getPinBlock(int showPinNo) {
        controller.getPinBlock(showPinNo);
    }

    @Override
    public POSBleDevice getConnectDevice() {
        return controller.getConnectDevice();
    }
}
