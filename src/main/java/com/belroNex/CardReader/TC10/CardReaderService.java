/*
 * Connects the shared card reader service to a Bluetooth swipe reader that is driven through the
 * IPOSSwipe library. initialize gets the library instance, registers this object as its listener
 * and builds the Bluetooth configuration. start saves the amount and transaction UID, then either
 * begins a swipe at once or connects first, and onConnected begins the swipe from the saved
 * values. The listener callbacks turn library events into the base class's status, message, error
 * and card data reports. A disconnect or a failed connection clears the pending transaction.
 */
package com.belroNex.CardReader.TC10;

import android.app.Application;

import com.belroNex.CardReader.Bluetooth.Config;
import com.belroNex.CardReader.CardData;
import com.belroNex.CardReader.CardReaderStatus;
import com.belroNex.CardReader.ConnectionType;
import com.belroNex.DriverMC.R;
import com.mobile.pos.lib.Socket.POSBleDevice;
import com.mobile.pos.lib.inter.IPOSSwipe;
import com.mobile.pos.lib.inter.POSCSwipeController;
import com.mobile.pos.lib.inter.POSSwipe;
import com.mobile.pos.lib.inter.POSSwipeListener;

import java.util.Map;

/**
 * com.belroNex.CardReader.TC10.CardReaderService: TC10 Card Reader Service.
 */
public class CardReaderService extends com.belroNex.CardReader.CardReaderService
    implements POSSwipeListener {

    /**
     * Set only in initialize; connect and startTransactionInternal dereference it, so they assume
     * initialize found an instance.
     */
    private IPOSSwipe mPOSService;
    private Config    mConfig;
    /**
     * True only between onConnected and the next connect attempt, onConnectedFailed or
     * onDisconnected; it decides whether start swipes directly or connects first.
     */
    private boolean   mConnected;
    private double    mAmount;
    /**
     * A non-null value marks a pending transaction; startTransactionInternal does nothing while it
     * is null.
     */
    private String    mTransactionUID;

    // CardReaderService overrides
    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.Bluetooth;
    }

    @Override
    public String getDeviceName() {
        // Returns null until initialize has built the configuration.
        return mConfig != null ? mConfig.getAddress() : null;
    }

    @Override
    protected void initialize(Map<String, String> configuration, Runnable onComplete) {
        mPOSService = POSSwipe.getInstance((Application) getContext().getApplicationContext());
        if (mPOSService != null) {
            mPOSService.setSwipeListener(this);
            mConfig = new Config(configuration);
            // onComplete runs only when the library instance exists; otherwise the only outcome is
            // the error report.
            if (onComplete != null) onComplete.run();
        } else
            reportError(R.string.tc10_service_error);
    }

    @Override
    protected void start(double amount, String transactionUID) {
        mTransactionUID = transactionUID;
        mAmount = amount;
        // When not connected, the saved amount and UID wait in the fields until onConnected calls
        // startTransactionInternal.
        if (mConnected)
            startTransactionInternal();
        else
            connect();
    }

    // Card Reader connectivity methods
    private void connect() {
        String address = mConfig.getAddress();
        if (address == null || address.length() == 0) {
            reportError(R.string.tr330_config_error);
            return;
        }
        // Cleared before the attempt, so a start that arrives while the connection is pending goes
        // through connect again rather than swiping.
        mConnected = false;
        mPOSService.connectDevice(address, 20);
        // result will be reported via onConnected/onConnectedFailed
    }

    private void startTransactionInternal() {
        // The guard keeps a connection with no pending transaction from starting a swipe; the
        // amount is sent via Double.toString, so 12.5 becomes "12.5".
        if (mTransactionUID != null)
            mPOSService.startSwipe(2, Double.toString(mAmount), 30);
    }

    private void clearTransaction() {
        mTransactionUID = null;
        mAmount = 0.0;
    }

    // TC10 specific methods
    @Override
    public void onReturnInfo(Map<String, String> map) {
    }

    @Override
    public void onPressCancelKey() {
        // User pressed Cancel in the TC10.
    }

    @Override
    public void onScanning() {
        reportMessage(R.string.tc10_scanning);
    }

    @Override
    public void onScanStopped() {
        // Scanning stopped.
        reportMessage(R.string.tc10_scan_stopped);
    }

    @Override
    public void onConnected() {
        // TC10 is connected.
        mConnected = true;
        reportConnected();
        startTransactionInternal();
    }

    @Override
    public void onConnectedFailed() {
        mConnected = false;
        reportDisconnected();
        // Dropping the transaction means a later reconnect does not restart the old swipe.
        clearTransaction();
    }

    @Override
    public void onDisconnected() {
        // TC10 is disconnected.
        mConnected = false;
        reportDisconnected();
        clearTransaction();
    }

    @Override
    public void onWaitingForDevice() {
        reportStatus(CardReaderStatus.Connecting, R.string.tc10_waiting_device);
    }

    @Override
    public void onWaitingForCardSwipe() {
        reportWaitingSwipe();
    }

    // onDetectedCard and onNeedInsertICCard are not handled.

    @Override
    public void onDetectedCard() {

    }

    @Override
    public void onNeedInsertICCard() {

    }


    @Override
    public void onReturnCardInfo(Map<String, String> map) {
        String year = null, month = null;
        String expired = map.get("EXPIRED");
        // The expiry value is split into two month characters and the rest as year, so "1225"
        // gives month "12" and year "25"; shorter values leave both null.
        if (expired != null && expired.length() >= 4) {
            month = expired.substring(0, 2);
            year  = expired.substring(2);
        }

        String track2       = map.get("TRACK2");
        String pan          = map.get("CARDNUMBER");
        // When track 2 is absent or does not contain the PAN, one is built as PAN, "=", month,
        // year and a fixed digit suffix, so PAN 4111111111111111 with "1225" starts
        // "4111111111111111=1225".
        if (track2 == null || track2.length() == 0 || !track2.contains(pan))
            track2 = String.format("%s=%s%s7010000000000000", pan, month, year);

        CardData data = new CardData(pan, null, year, month, null, null, track2, null);
        onCardData(data);
    }

    @Override
    public void onReturnPinBlock(String data) {

    }

    @Override
    public void onListRefresh(POSBleDevice posBleDevice) {

    }

    @Override
    public void onTimeout() {
        // A reader timeout is reported as retryable rather than as a final error.
        reportRetyableError(R.string.tc10_device_no_response);
    }

    @Override
    public void onError(int error) {
        int stringId;
        // Each listed library error code maps to its own message; any other code falls back to the
        // generic message, and all of them are reported as retryable.
        switch (error) {
            case POSCSwipeController.DCSWIPER_ERROR_READ_CARDNUMBER: stringId = R.string.tc10_error_1002; break;
            case POSCSwipeController.DCSWIPER_ERROR_READ_TRACK2: stringId = R.string.tc10_error_1004; break;
            case POSCSwipeController.DCSWIPER_ERROR_TRANSMITING: stringId = R.string.tc10_error_1007; break;
            case POSCSwipeController.DCSWIPER_ERROR_OPERATE_CARD: stringId = R.string.tc10_error_1008; break;
            case POSCSwipeController.DCSWIPER_ERROR_PARAM: stringId = R.string.tc10_error_1009; break;
            case POSCSwipeController.DCSWIPER_ERROR_NEED_SWIPER: stringId = R.string.tc10_error_1010; break;
            case POSCSwipeController.DCSWIPER_ERROR_TRANS_REFUSE: stringId = R.string.tc10_error_2000; break;
            case POSCSwipeController.DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW: stringId = R.string.tc10_error_2001; break;
            case POSCSwipeController.DCSWIPER_ERROR_TRANS_EXCEPTION: stringId = R.string.tc10_error_2002; break;
            case POSCSwipeController.DCSWIPER_ERROR_BLT_SERVICE_DONT_USE: stringId = R.string.tc10_error_2003; break;
            case POSCSwipeController.DCSWIPER_ERROR_FAILED: stringId = R.string.tc10_error_10001; break;
            default: stringId = R.string.tc10_error; break;
        }
        reportRetyableError(stringId);
    }

    // CardReaderService properties
    @Override
    public String getName() {
        return "TC10";
    }
}
