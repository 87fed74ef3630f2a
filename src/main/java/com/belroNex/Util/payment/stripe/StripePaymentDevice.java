/*
 * Runs card payments on an external reader through the PaymentDevice base class, for both setup
 * and payment. Each flow first decodes the pushed device token into two lines and builds a fresh
 * PaymentManager from them, then connects the lazily created PayworksDevices. After a successful
 * payment connect, the activity shows the status view, this object registers as the manager's
 * callback, and the transaction starts. The manager's onFinish, or onCompleted with an error,
 * leads to onComplete, which reports the outcome through onPaymentFinished. mDevice and mManager
 * persist across calls until destroy releases them.
 */
package com.belroNex.Util.payment.stripe;

import android.util.Base64;
import android.util.Log;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.payment.PaymentDevice;
import com.belroNex.Views.PaymentDeviceStatusView;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

import java.math.BigDecimal;
import java.util.Locale;

public class StripePaymentDevice extends PaymentDevice implements PaymentManager.Callback {
    private static final String TAG = "StripePaymentDevice";

    /**
     * Created once by ensureDevice and reused by every later call until destroy sets it to null.
     */
    private PayworksDevices mDevice;
    /**
     * Replaced on each successful initialize, so startTransaction always uses the manager from the
     * most recent setup or payment call.
     */
    private PaymentManager mManager;

    /**
     * Returns false, without creating a manager, when no token is pushed or the decoded text is
     * not exactly two lines; an existing manager is then left in place.
     */
    private boolean initialize() {
        ensureDevice();
        String token = PushedConfig.getInstance().getPaymentDeviceToken();
        if(token == null) return false;

        // android.util.Base64.decode throws IllegalArgumentException on malformed input, and
        // nothing here catches it.
        byte[] decoded = Base64.decode(token.getBytes(), Base64.NO_WRAP);

        // the token holds two lines that are handed to the payment manager
        String[] lines = new String(decoded).split("\n");
        // String.split drops trailing empty strings, so "a\nb\n" still gives two lines and passes,
        // while "a\n\nb" gives three and fails.
        if (lines.length != 2) return false;
        String manufacturerURL = lines[0];
        String serialNumber = lines[1];

        Log.i(TAG , "=====================");
        Log.i(TAG , "=====================");

        // The previous manager is destroyed before its only reference is overwritten.
        if (mManager != null)
            mManager.destroy();
        mManager = new PaymentManager();
        mManager.initialize(mService.get(), manufacturerURL, serialNumber);
        return true;
    }

    public StripePaymentDevice(belroNexActivity service) {
        super(service);
    }

    /**
     * Never returns null, because ensureDevice creates the device first when it is missing.
     */
    private PayworksDevices getDevice() {
        ensureDevice();
        return mDevice;
    }

    /**
     * The device is created and initialized only on the first call, or on the first call after
     * destroy.
     */
    private void ensureDevice() {
        if (mDevice == null) {
            mDevice = new PayworksDevices(mService.get());
            mDevice.initialize();
        }
    }

    /**
     * The outcome always reaches onFinishedSetup: the connect result on the normal path, or false
     * when the token cannot be used.
     */
    @Override
    protected void onStartSetup() {
        if(initialize())
            getDevice().connect(new WeakObjectRunnable<StripePaymentDevice, Boolean>(this) {
                @Override
                public void run(Boolean success) {
                    // A null connect result counts as failure.
                    mParent.get().onFinishedSetup(success != null && success);
                }
            });
        else {
            onFinishedSetup(false);
            mService.get().showError(com.belroNex.DriverMC.R.string.payworks_device_config_error);
        }
    }

    @Override
    protected String getPaymentDeviceName() {
        if(getDevice() != null)
            return getDevice().getPaymentDeviceName();
        else
            return PushedConfig.getInstance().getPaymentDevice();
    }

    @Override
    protected boolean requireSetup() {
        return !getDevice().isAvailable();
    }

    /**
     * price and applicationFee arrive in hundredths and are scaled in startTransaction. A config
     * failure and a failed connect both report an unsuccessful payment with every detail null.
     */
    @Override
    protected void onStartPayment(final int price, final int applicationFee, final int requestID, final String orderId, final boolean captureTip) {
        if(initialize())
            getDevice().connect(new WeakObjectRunnable<StripePaymentDevice, Boolean>(this) {
                @Override
                public void run(Boolean success) {
                    // The selector is cleared before the branch, so it happens whether or not the
                    // connect succeeded.
                    mParent.get().clearSelector();
                    if (success != null && success)
                        mParent.get().startTransaction(price, applicationFee, requestID, orderId, captureTip);
                    else
                        mParent.get().onPaymentFinished(false,
                                null, null, null, null,
                                null, null, null, null,
                                null, null, null, false);
                }
            });
        else {
            onPaymentFinished(false,
                    null, null, null, null,
                    null, null, null, null,
                    null, null, null, false);
            mService.get().showError(com.belroNex.DriverMC.R.string.payworks_device_config_error);
        }
    }

    private void clearSelector() {
        getDevice().clear(mService.get());
    }

    /**
     * Relies on mManager, which initialize set just before connect. The callback is added before
     * the transaction starts so that signature and completion events reach this object.
     */
    private void startTransaction(final int price, final int applicationFee, final int requestID, final String orderId, final boolean captureTip) {

        mService.get().showPaymentDeviceStatusView(mManager);
        mManager.addCallback(this);
        // Example: a price of 1250 gives 12.5f, formatted as "12.50", which becomes BigDecimal
        // 12.50. Locale.US forces a '.' separator, because BigDecimal cannot parse a comma.
        mManager.startTransaction(new BigDecimal(String.format(Locale.US, "%1$.2f", (float)price / 100)),
                new BigDecimal(String.format(Locale.US, "%1$.2f", (float)applicationFee / 100)), requestID,
                orderId, ClientConfig.getInstance().getCurrency(), PushedConfig.getInstance().getDriverRef(),
                PushedConfig.getInstance().getVehicleRef(), captureTip);
    }

    @Override
    public void onCreditDebitSelectionRequired() {
    }

    @Override
    public void onSignatureRequired(String displayAmount, PaymentDetailsScheme scheme) {
        mService.get().showPaymentDeviceSignatureView(mManager, displayAmount, scheme);
    }

    /**
     * Only completions that carry an error are handled here, with a null transaction so that
     * onComplete takes the failure path; other completions are reported through onFinish.
     */
    @Override
    public void onCompleted(String transactionUuid, Transaction t, String error, boolean receiptRequired) {
        if (error != null) {
            onComplete(transactionUuid, null);
        }
    }

    @Override
    public void onFinish(String transactionUuid, Transaction t) {
        onComplete(transactionUuid, t);
    }

    /**
     * Success requires a non-null transaction with status APPROVED. A missing amount, detail or
     * clearing field is sent as "", while card number and holder name are passed through unchanged
     * whenever card details exist.
     */
    public void onComplete(String uuid, Transaction t) {
        if (t != null && t.getStatus() == TransactionStatus.APPROVED) {
            onPaymentFinished(true,
                    t.getAmount() != null ? t.getAmount().toString() : "",
                    (t.getDetails() != null && t.getDetails().getIncludedTipAmount() != null) ? t.getDetails().getIncludedTipAmount().toString() : "",
                    (t.getDetails() != null && t.getDetails().getApplicationFee() != null) ? t.getDetails().getApplicationFee().toString() : "",
                    (t.getClearingDetails() != null && t.getClearingDetails().getTransactionIdentifier() != null) ? t.getClearingDetails().getTransactionIdentifier() : "",
                    uuid,
                    (t.getClearingDetails() != null && t.getClearingDetails().getAuthorizationCode() != null) ? t.getClearingDetails().getAuthorizationCode() : "",
                    (t.getPaymentDetails() != null && t.getPaymentDetails().getScheme() != null) ? t.getPaymentDetails().getScheme().name() : "",
                    t.getCardDetails() != null ? t.getCardDetails().getCardNumber() : "",
                    t.getCardDetails() != null ? t.getCardDetails().getCardHolderName() : "",
                    t.getCardDetails() != null ? String.valueOf(t.getCardDetails().getExpiryMonth()) : "",
                    t.getCardDetails() != null ? String.valueOf(t.getCardDetails().getExpiryYear()) : "",
                    false
            );
        } else {
            // The uuid is still passed on failure, and the status view is then left for the view
            // before it.
            onPaymentFinished(false,
                    null, null, null, null,
                    uuid, null, null, null,
                    null, null, null, false);
            mService.get().showPreviousView(PaymentDeviceStatusView.class);
        }
    }

    @Override
    public void onStatusChanged(String amount, String message, TransactionProcessDetailsState transactionProcessDetailsState, TransactionProcessDetailsStateDetails transactionProcessDetailsStateDetails, boolean abortable) {

    }

    @Override
    public void onReceiptCompleted(String s) {

    }

    /**
     * Nulling both fields lets a later setup or payment rebuild the device and the manager from
     * scratch.
     */
    @Override
    public void destroy() {
        if (mDevice != null)
            mDevice.destroy();
        mDevice = null;
        if (mManager != null)
            mManager.destroy();
        mManager = null;
        super.destroy();
    }


    public interface SummaryCallback {
        void retryPayment();
        void finishPayment(boolean success);
    }

}
