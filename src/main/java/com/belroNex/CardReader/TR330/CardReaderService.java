/*
 * Connects the shared card reader service to a QPOS Bluetooth reader through QPOSService.
 * initialize gets the Bluetooth-mode instance, gives it the context and registers this object as
 * listener on the calling thread's looper. start saves the amount and transaction UID, then calls
 * doTrade when connected or connectBT otherwise, and onRequestQposConnected begins the trade from
 * the saved values. During a trade the library asks for the amount in onRequestSetAmount and
 * returns the outcome in onDoTradeResult, where the encrypted stripe data is turned into plain
 * track 2 and reported as CardData. Errors and display prompts map to string resources, and most
 * other listener callbacks have empty bodies.
 */
package com.belroNex.CardReader.TR330;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.dspread.xpos.QPOSService;
import com.belroNex.CardReader.Bluetooth.Config;
import com.belroNex.CardReader.CardData;
import com.belroNex.CardReader.ConnectionType;
import com.belroNex.DriverMC.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * com.belroNex.CardReader.TR330.CardReaderService: TR330 Card Reader Service.
 */
public class CardReaderService extends com.belroNex.CardReader.CardReaderService
    implements QPOSService.QPOSServiceListener {

    /**
     * Set only in initialize; connect, startTransactionInternal and onRequestSetAmount dereference
     * it, so they assume initialize found an instance.
     */
    private QPOSService mPOSService;
    private Config      mConfig;
    /**
     * True only between onRequestQposConnected and the next onRequestQposDisconnected or failed
     * connectBT call; it decides whether start trades directly or connects first.
     */
    private boolean     mConnected;
    /**
     * Read by onRequestSetAmount during the trade, so it must keep the value given to start until
     * the reader asks for it.
     */
    private double      mAmount;
    /**
     * A non-null value marks a pending transaction; startTransactionInternal does nothing while it
     * is null.
     */
    private String      mTransactionUID;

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
        mPOSService = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);

        if (mPOSService != null) {
            mPOSService.setConext(getContext());
            // The handler is bound to the looper of the thread calling initialize, so listener
            // callbacks run on that thread and initialize must run on a thread that has a looper,
            // such as the main thread.
            Handler handler = new Handler(Looper.myLooper());
            mPOSService.initListener(handler, this);

            mConfig = new Config(configuration);
            // onComplete runs only when the library instance exists; otherwise the only outcome is
            // the error report.
            if (onComplete != null) onComplete.run();
        } else
            reportError(R.string.tr330_service_error);
    }

    @Override
    protected void start(double amount, String transactionUID) {
        mTransactionUID = transactionUID;
        mAmount = amount;
        // When not connected, the saved amount and UID wait in the fields until
        // onRequestQposConnected calls startTransactionInternal.
        if (mConnected)
            startTransactionInternal();
        else
            connect();
    }

    // Card Reader connectivity methods
    private void connect() {
        String address = mConfig.getAddress();
        // An empty or missing address stops here with a non-retryable error and no connection
        // attempt.
        if (address == null || address.length() == 0) {
            reportError(R.string.tr330_config_error);
            return;
        }

        // A false return is reported at once as retryable; on a true return the outcome arrives
        // only through the listener callbacks.
        if (!mPOSService.connectBT(address)) {
            reportRetyableError(R.string.tr330_connection_error);
            mConnected = false;
        }
        // result will be reported via onRequestQposConnected/onRequestQposDisconnected
    }

    private void startTransactionInternal() {
        // The guard keeps a connection with no pending transaction from starting a trade.
        if (mTransactionUID != null)
            mPOSService.doTrade(30);
    }

    private void clearTransaction() {
        mTransactionUID = null;
        // Called on disconnect, so a later reconnect does not restart the old trade.
        mAmount = 0.0;
    }

    // QPOSService overrides
    @Override
    public void onRequestWaitingUser() {
        // The reader is waiting for the card, so the base class is told a swipe is expected.
        reportWaitingSwipe();
    }

    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> hashtable) {
        // Only an MCR result produces card data; NONE, BAD_SWIPE and NO_RESPONSE become retryable
        // errors, and any other result is ignored.
        if (result == QPOSService.DoTradeResult.NONE) {
            reportRetyableError(R.string.tr330_no_card_detected);
        } else if (result == QPOSService.DoTradeResult.BAD_SWIPE) {
            reportRetyableError(R.string.tr330_bad_swipe);
        } else if (result == QPOSService.DoTradeResult.MCR) {
            // Card detection is reported before parsing, so it is sent even when decryption then
            // fails.
            reportCardDetected();
            String year = null, month = null;
            String expired = hashtable.get("expiryDate");
            // The expiry value is split into two month characters and the rest as year, so "1225"
            // gives month "12" and year "25"; shorter values leave both null.
            if (expired != null && expired.length() >= 4) {
                month = expired.substring(0, 2);
                year  = expired.substring(2);
            }

            String cardholderName = hashtable.get("cardholderName");
            String encTrack2      = hashtable.get("encTrack2");
            String trackksn       = hashtable.get("trackksn");
            // The library decrypts the encrypted track 2 using the track KSN; a null or empty
            // result is treated as a bad swipe and no card data is sent.
            String track2 = mPOSService.getPlainData(trackksn, encTrack2);
            if (track2 == null || track2.length() == 0) {
                reportRetyableError(R.string.tr330_bad_swipe);
                return;
            }
            // The PAN is taken as the characters of the plain track 2 before the '=' separator,
            // or at most the first 16 characters when there is no separator.
            int sep = track2.indexOf('=');
            // For "4111111111111111=2512101" the separator is at index 16, giving PAN
            // "4111111111111111"; with no separator a 10-character track gives the whole track as
            // PAN.
            if (sep < 0) sep = Math.min(16, track2.length());
            String pan = track2.substring(0, sep);
            if (track2 == null || track2.length() == 0 || !track2.contains(pan))
                track2 = String.format("%s=%s%s7010000000000000", pan, month, year);

            // Unlike the masked fields, the cardholder name from the reader is passed on as
            // received.
            CardData data = new CardData(pan, null, year, month, cardholderName, null, track2, null);
            onCardData(data);
        } else if (result == QPOSService.DoTradeResult.NO_RESPONSE) {
            reportRetyableError(R.string.tr330_card_no_response);
        }
    }

    @Override
    public void onRequestSetAmount() {
        // Answers the reader's amount request with the amount saved by start; the display flag is
        // set before the amount is sent.
        mPOSService.setPosDisplayAmountFlag(true);
        // The amount is sent in hundredths, rounded to the nearest, e.g. 12.50 becomes "1250".
        String amountStr = Long.toString(Math.round(mAmount * 100));
        // The remaining arguments are fixed literals passed as they stand, with INQUIRY as the
        // transaction type.
        mPOSService.setAmount(amountStr, "", "156", QPOSService.TransactionType.INQUIRY);
    }

    @Override
    public void onRequestQposConnected() {
        mConnected = true;
        reportConnected();
        // Begins the trade only if start left a transaction UID pending.
        startTransactionInternal();
    }

    @Override
    public void onRequestQposDisconnected() {
        mConnected = false;
        reportDisconnected();
        // Clearing the transaction means a reconnect does not restart the old trade.
        clearTransaction();
    }

    @Override
    public void onRequestNoQposDetected() {
        // mConnected is left unchanged here; only the error is reported, and it is retryable.
        reportRetyableError(R.string.tr330_no_device_detected);
    }

    @Override // QPOSService
    public void onError(QPOSService.Error error) {
        // TIMEOUT, DEVICE_RESET, DEVICE_BUSY, INPUT_OUT_OF_RANGE, COMM_ERROR, MAC_ERROR and
        // CMD_TIMEOUT are retryable; the other listed errors are final, CASHBACK_NOT_SUPPORTED
        // reuses the unknown error message, and unlisted values report nothing.
        if (error == QPOSService.Error.CMD_NOT_AVAILABLE) {
            reportError(R.string.tr330_command_not_available);
        } else if (error == QPOSService.Error.TIMEOUT) {
            reportRetyableError(R.string.tr330_device_no_response);
        } else if (error == QPOSService.Error.DEVICE_RESET) {
            reportRetyableError(R.string.tr330_device_reset);
        } else if (error == QPOSService.Error.UNKNOWN) {
            reportError(R.string.tr330_unknown_error);
        } else if (error == QPOSService.Error.DEVICE_BUSY) {
            reportRetyableError(R.string.tr330_device_busy);
        } else if (error == QPOSService.Error.INPUT_OUT_OF_RANGE) {
            reportRetyableError(R.string.tr330_out_of_range);
        } else if (error == QPOSService.Error.INPUT_INVALID_FORMAT) {
            reportError(R.string.tr330_invalid_format);
        } else if (error == QPOSService.Error.INPUT_ZERO_VALUES) {
            reportError(R.string.tr330_zero_values);
        } else if (error == QPOSService.Error.INPUT_INVALID) {
            reportError(R.string.tr330_input_invalid);
        } else if (error == QPOSService.Error.CASHBACK_NOT_SUPPORTED) {
            reportError(R.string.tr330_unknown_error);
        } else if (error == QPOSService.Error.CRC_ERROR) {
            reportError(R.string.tr330_crc_error);
        } else if (error == QPOSService.Error.COMM_ERROR) {
            reportRetyableError(R.string.tr330_comm_error);
        } else if (error == QPOSService.Error.MAC_ERROR) {
            reportRetyableError(R.string.tr330_mac_error);
        } else if (error == QPOSService.Error.CMD_TIMEOUT) {
            reportRetyableError(R.string.tr330_cmd_timeout);
        }
    }

    @Override // QPOSService
    public void onRequestDisplay(QPOSService.Display displayMsg) {
        // CLEAR_DISPLAY_MSG sends an empty message to clear the text; each other listed prompt
        // maps to its own string, and unlisted prompts produce no message.
        if (displayMsg == QPOSService.Display.CLEAR_DISPLAY_MSG)
            reportMessage("");
        else if (displayMsg == QPOSService.Display.MSR_DATA_READY)
            reportMessage(R.string.tr330_data_ready);
        else if (displayMsg == QPOSService.Display.PLEASE_WAIT)
            reportMessage(R.string.tr330_wait);
        else if (displayMsg == QPOSService.Display.REMOVE_CARD)
            reportMessage(R.string.tr330_remove_card);
        else if (displayMsg == QPOSService.Display.TRY_ANOTHER_INTERFACE)
            reportMessage(R.string.tr330_try_another_interface);
        else if (displayMsg == QPOSService.Display.PROCESSING)
            reportMessage(R.string.tr330_processing);
    }

    /**
     * From here to getName every listener callback has an empty body, so its events are dropped.
     */
    @Override // QPOSService
    public void onAddKey(boolean isSuccess) {

    }

    @Override
    public void onBluetoothBoardStateResult(boolean result) {
    }

    @Override
    public void onBluetoothBondFailed() {
    }

    @Override
    public void onBluetoothBondTimeout() {
    }

    @Override
    public void onBluetoothBonded() {
    }

    @Override
    public void onBluetoothBonding() {
    }

    @Override // QPOSService
    public void onCbcMacResult(String result) {
    }

    @Override // QPOSService
    public void onConfirmAmountResult(boolean result) {
    }

    @Override
    public void onDeviceFound(BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void onEmvICCExceptionData(String data) {
    }

    @Override // QPOSService
    public void onEncryptData(String result) {
    }

    @Override
    public void onFinishMifareCardResult(boolean result) {

    }

    @Override // QPOSService
    public void onGetCardNoResult(String cardNo) {

    }

    @Override // QPOSService
    public void onGetInputAmountResult(boolean success, String amount) {

    }

    @Override
    public void onGetPosComm(int code, String data, String extra) {
    }

    @Override // QPOSService
    public void onGetShutDownTime(String sutDownTime) {
    }

    @Override // QPOSService
    public void onGetSleepModeTime(String time) {

    }

    @Override // QPOSService
    public void onLcdShowCustomDisplay(boolean off) {

    }

    @Override
    public void onOperateMifareCardResult(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onPinKey_TDES_Result(String result) {
    }

    @Override
    public void onQposDoGetTradeLog(String tradeLog, String extra) {
    }

    @Override
    public void onQposDoGetTradeLogNum(String tradeLogNum) {
    }

    @Override
    public void onQposDoSetRsaPublicKey(boolean isSuccess) {
    }

    @Override
    public void onQposDoTradeLog(boolean isSuccess) {
    }

    @Override
    public void onQposGenerateSessionKeysResult(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onQposIdResult(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onQposInfoResult(Hashtable<String, String> posInfoData) {

    }

    @Override // QPOSService
    public void onQposIsCardExist(boolean cardIsExist) {

    }

    @Override
    public void onQposKsnResult(Hashtable<String, String> hashtable) {
    }

    @Override // QPOSService
    public void onReadBusinessCardResult(boolean isSuccess, String result) {
    }

    @Override
    public void onReadMifareCardResult(Hashtable<String, String> hashtable) {

    }

    @Override // QPOSService
    public void onRequestBatchData(String data) {
    }

    @Override
    public void onRequestCalculateMac(String macString) {
    }

    @Override
    public void onRequestDeviceScanFinished() {
    }

    @Override
    public void onRequestFinalConfirm() {
    }

    @Override
    public void onRequestIsServerConnected() {

    }

    @Override // QPOSService
    public void onRequestOnlineProcess(String result) {
    }

    @Override
    public void onRequestSelectEmvApp(ArrayList<String> appList) {
    }

    /**
     * The PIN request is not answered from this class; no PIN is passed back to the library.
     */
    @Override
    public void onRequestSetPin() {
    }

    @Override // QPOSService
    public void onRequestSignatureResult(byte[] sigResult) {

    }

    @Override
    public void onRequestTime() {
    }

    @Override
    public void onRequestTransactionLog(String tradeLog) {

    }

    /**
     * The transaction result is not reported; card data reaches the base class only through
     * onDoTradeResult.
     */
    @Override // QPOSService
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
    }

    @Override
    public void onRequestUpdateKey(String result) {
    }

    @Override
    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {
    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {
    }

    @Override // QPOSService
    public void onReturnCustomConfigResult(boolean isSuccess, String result) {
    }

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {
    }

    @Override
    public void onReturnGetEMVListResult(String emvList) {
    }

    @Override // QPOSService
    public void onReturnGetPinResult(Hashtable<String, String> result) {

    }

    @Override // QPOSService
    public void onReturnGetQuickEmvResult(boolean isSuccess) {
    }

    @Override
    public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
    }

    @Override
    public void onReturnPowerOffNFCResult(boolean isSuccess) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {
    }

    @Override // QPOSService
    public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) {

    }

    @Override // QPOSService
    public void onReturnRSAResult(String data) {
    }

    @Override
    public void onReturnReversalData(String data) {
    }

    @Override // QPOSService
    public void onReturnSetMasterKeyResult(boolean isSuccess) {
    }

    @Override // QPOSService
    public void onReturnSetSleepTimeResult(boolean isSuccess) {

    }

    @Override // QPOSService
    public void onReturnUpdateEMVRIDResult(boolean isSuccess) {

    }

    @Override // QPOSService
    public void onReturnUpdateEMVResult(boolean isSuccess) {
    }

    @Override
    public void onReturnUpdateIPEKResult(boolean isSuccess) {
    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> result) {
    }

    @Override
    public void onSearchMifareCardResult(Hashtable<String, String> hashtable) {
    }

    @Override
    public void onSetBuzzerResult(boolean isSuccess) {
    }

    @Override
    public void onSetManagementKey(boolean isSuccess) {

    }

    @Override // QPOSService
    public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result) {
    }

    @Override
    public void onSetSleepModeTime(boolean isSuccess) {

    }

    @Override
    public void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result) {
    }

    @Override
    public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
    }

    @Override // QPOSService
    public void onVerifyMifareCardResult(boolean isSuccess) {

    }

    @Override // QPOSService
    public void onWaitingforData(String data) {

    }

    @Override
    public void onWriteBusinessCardResult(boolean isSuccess) {

    }

    @Override
    public void onWriteMifareCardResult(boolean isSuccess) {

    }

    @Override
    public void getMifareCardVersion(Hashtable<String, String> hashtable) {

    }

    @Override
    public void getMifareFastReadData(Hashtable<String, String> hashtable) {

    }

    @Override
    public void getMifareReadData(Hashtable<String, String> hashtable) {

    }

    @Override
    public void transferMifareData(String data) {

    }

    @Override // QPOSService
    public void verifyMifareULData(Hashtable<String, String> hashtable) {

    }

    @Override
    public void writeMifareULData(String data) {

    }

    // CardReaderService properties
    @Override
    public String getName() {
        // The fixed name identifies this reader type; the TC10 service returns its own name the
        // same way.
        return "TR330";
    }
}
