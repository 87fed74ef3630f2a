/*
 * Passes meter connection status from a belroNexMeterManager to device-status display on a
 * belroNexActivity. The constructor registers itself as a listener and at once shows the current
 * status, so the display is right before any change arrives. Only statusChanged reacts; the other
 * callbacks do nothing. The activity is held weakly, so each display call first checks that it
 * still exists, and stop() unregisters and clears that reference.
 */
package com.belroNex.Meter;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;

import java.lang.ref.WeakReference;

public class MeterConnectionNotifier implements IMeterListener {
    private final belroNexMeterManager mMeterManager;
    /**
     * Weak so this listener does not keep the activity alive; get() returns null once it is
     * collected or after stop().
     */
    private final WeakReference<belroNexActivity> mService;

    public MeterConnectionNotifier(belroNexActivity service, belroNexMeterManager meterManager) {
        mService = new WeakReference<belroNexActivity>(service);
        mMeterManager = meterManager;

        mMeterManager.addListener(this);
        startNotification(mMeterManager.getStatus(), mMeterManager.getProvider(), mMeterManager.supported());
    }
    
    @Override
    public void stateChanged(belroNexMeterState state) {
    }

    @Override
    public void panic(PanicType panicType) {
    }
    
    @Override
    public void meterRunningData(belroNexMeterData meterData) {
    }

    @Override
    public void meterPayment(belroNexMeterData meterData) {
    }
    
    @Override
    public void error(belroNexMeterError error) {
    }

    @Override
    public void statusChanged(belroNexMeterConnectionStatus status) {
        if (mMeterManager == null)
            return;
        
        // This is logged only when the new status is connected.
        belroNexActivity service = Service();
        if (status == belroNexMeterConnectionStatus.CONNECTED && service != null && service.getAppAnalytics() != null)
        	service.getAppAnalytics().meterConnectedEvent(mMeterManager.getProvider());
        
        startNotification(status, mMeterManager.getProvider(), mMeterManager.supported());
    }

    private void startNotification(belroNexMeterConnectionStatus status, String provider, boolean supported) {
        belroNexActivity service = Service();
        if (service == null)
            return;

        // For an unsupported meter the status is shown even when it is connected, and the
        // disconnected notice is not removed.
        if (!supported) {
            service.showDeviceStatus(status, provider, supported);
            return;
        }
        
        // For a supported meter, any status other than connected is shown, while connected removes
        // the disconnected notice instead.
        if (status != belroNexMeterConnectionStatus.CONNECTED)
            service.showDeviceStatus(status, provider, supported);
        else if (status == belroNexMeterConnectionStatus.CONNECTED)
            service.removeDeviceDisconnected();
    }

    private belroNexActivity Service() {
        return mService.get();
    }

    /**
     * After this, callbacks that still arrive find no activity and do nothing.
     */
    public void stop() {
        if (mMeterManager != null)
            mMeterManager.removeListener(this);
        mService.clear();
    }

}
