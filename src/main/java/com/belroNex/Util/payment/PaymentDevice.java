/*
 * Base for card payment devices: a static init picks a concrete subclass by name, and construction
 * immediately runs setup against the backend. Setup either fetches a fresh device token and hands
 * off to the subclass's onStartSetup, or goes straight to loading the account card type (mType)
 * used for service-charge pricing. startPayment stores the caller's callback, adds the service
 * charge, computes the application fee, re-fetches the token and calls the subclass's
 * onStartPayment. Subclasses report back through onFinishedSetup and onPaymentFinished, which
 * builds the result or reverts a card payment to cash before running the stored callback.
 */
package com.belroNex.Util.payment;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.CreditcardPayment;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.mMath;
import com.belroNex.Util.payment.stripe.StripePaymentDevice;
import com.belroNex.Views.CardView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PaymentDevice {
    /**
     * Held weakly so this long-lived singleton does not keep the activity alive; every callback
     * below dereferences it again.
     */
    protected WeakReference<belroNexActivity> mService;

	/**
	 * Delay in milliseconds before retrying a payment while the backend reports the token as still
	 * updating.
	 */
	private static final long TOKEN_TIMEOUT = 4000;

	/**
	 * Set by startPayment and read in onPaymentFinished, so only the most recent payment's
	 * callback is kept.
	 */
	private ObjectRunnable<CardView.CardPaymentResult> mCallback = null;
	private Type mType = null;

    /**
     * Replaced on each init call; getInstance returns null until init has run.
     */
    private static PaymentDevice mInstance = null;
    /**
     * Only a PAYWORKS name (case-insensitive) yields the Stripe device, logged as "STRIPE"; null
     * or any other name falls back to the external-app device.
     */
    public static void init(belroNexActivity parent, String deviceName){
        if (PaymentDeviceType.PAYWORKS.name().equalsIgnoreCase(deviceName)) {
            if (parent.getAppAnalytics() != null)
                parent.getAppAnalytics().paymentDeviceNameEvent("STRIPE");
            mInstance = new StripePaymentDevice(parent);
        } else {
            if (parent.getAppAnalytics() != null)
                parent.getAppAnalytics().paymentDeviceNameEvent("EXTERNAL");
            mInstance = new ExternalAppPaymentDevice(parent);
        }
    }
    public static PaymentDevice getInstance() {
        return mInstance;
    }

	public PaymentDevice(belroNexActivity parent) {
		mService = new WeakReference<belroNexActivity>(parent);
        // Setup starts from the constructor, so creating a device triggers backend calls right
        // away.
        startSetup();
	}

    private void startSetup() {
        String active = belroNexDriverPreference.getInstance().getPaymentDevice();
        // Setup is redone when no device was saved, when the saved name does not start with the
        // pushed-config device name, or when the subclass asks for it.
        if (active == null ||
                !active.startsWith(PushedConfig.getInstance().getPaymentDevice()) ||
                requireSetup()) {
            startSetupInternal();
        } else {
            setupAccount();
        }
    }

    private void startSetupInternal() {
		mService.get().API().creditCardToken(R.string.loader_default_title, new WeakResponseRunnable<com.belroNex.API.Entities.PaymentDevice, PaymentDevice>(this) {
    		public void run(APIResponse<com.belroNex.API.Entities.PaymentDevice> response) {
    			if (response != null && response.succeded() && response.getResponse() != null) {
    				// A failed token request still calls onStartSetup, leaving the previously
    				// stored token in place.
    				PushedConfig.getInstance().setPaymentDeviceToken(response.getResponse().getToken());
    			}
                mParent.get().onStartSetup();
    		}
		});
    }
    /**
     * On success the device name is saved, which lets the next startSetup skip straight to
     * setupAccount; the account is loaded whether or not setup succeeded.
     */
    protected void onFinishedSetup(boolean success) {
        if (success) {
            if (mService.get().getAppAnalytics() != null)
                mService.get().getAppAnalytics().paymentDeviceNameEvent(getPaymentDeviceName());
            belroNexDriverPreference.getInstance().setPaymentDevice(getPaymentDeviceName());
        }
        setupAccount();
    }
    private void setupAccount() {
		// Silently returns if the activity is gone or has no API, leaving mType unchanged.
		if (mService.get() == null || mService.get().API() == null)
			return;
		mService.get().API().creditCardType(PushedConfig.getInstance().getPaymentDevice(), R.string.loader_default_title, new WeakResponseRunnable<Type,PaymentDevice>(this) {
    		public void run(APIResponse<Type> response) {
    			if (response != null && response.succeded() && response.getResponse() != null) {
    				mParent.get().mType = response.getResponse();
    			} else {
    				// On failure mType stays as it was, possibly null, which makes the service
    				// charge zero and the result's card and account ids zero.
    				mParent.get().mService.get().showError(response, R.string.payment_noaccount);
    			}
                // Runs on both success and failure, so the home form is always shown and the
                // loader hidden once the type request answers.
                mService.get().runOnUiThread(new WeakRunnable<PaymentDevice>(mParent.get()) {
                    public void run() {
                        mParent.get().mService.get().showHomeForm(true);
                        PushedConfig.getInstance().config();
                        mParent.get().mService.get().hideLoader();
                    }
                });
    		}
		});
	}

    public void startPayment(final int requestID, final String orderId, int total, int discount, int tip, int toll, boolean imprint, ObjectRunnable<CardView.CardPaymentResult> callback) {
        mCallback = callback;
        // Amounts arrive in minor units and are divided by 100 for the service-charge calculation,
        // e.g. total 2000 becomes fare 20.0.
        float fare = total / 100.0F;
        float extras = discount / 100.0F;
        float tipP = tip / 100.0F;
        float tollP = toll / 100.0F;
        double service = getServiceCharge(fare, extras, tipP, tollP);
        int serviceI = mMath.toInt(service);
        // The charged amount is the original integer total plus the service charge; discount, tip
        // and toll only shape the charge base.
        int amount = total + serviceI;
        int fee = getApplicationFee(amount);
        startPaymentInternal(amount, fee, requestID, orderId, imprint);
    }
    protected ObjectRunnable<CardView.CardPaymentResult> getCallback() {
        return mCallback;
    }
    protected Type getType() {
        return mType;
    }

    private int getApplicationFee(int amount) {
        int fee = mMath.toInt(ClientConfig.getInstance().getApplicationFeeFixed());
        if (ClientConfig.getInstance().getApplicationFeePercent() > 0)
            fee += mMath.toInt(amount * ClientConfig.getInstance().getApplicationFeePercent() / 100d);
        return fee;
    }

    private double getServiceCharge(float fare, float extras, float tip, float toll) {
        // net fare, with the parts named by the surcharge type added back
        double base = fare - tip - toll - extras;
        // Unrecognised or null surcharge types leave the base as the net fare.
        if (ClientConfig.getInstance().getSurchargeType() != null){
            String type = ClientConfig.getInstance().getSurchargeType();
            if (type.equalsIgnoreCase("TIP")){
                base += tip;
            } else if (type.equalsIgnoreCase("TOLL")){
                base += toll;
            } else if (type.equalsIgnoreCase("EXTRAS")){
                base += extras;
            } else if (type.equalsIgnoreCase("TIP+TOLL")){
                base += tip + toll;
            } else if (type.equalsIgnoreCase("TIP+EXTRAS")){
                base += tip + extras;
            } else if (type.equalsIgnoreCase("TOLL+EXTRAS")){
                base += toll + extras;
            } else if (type.equalsIgnoreCase("TIP+TOLL+EXTRAS")){
                base += tip + toll + extras;
            }
        }
        double service = 0;
        // With no card type loaded the service charge is zero.
        if (mType != null) {
            service = mType.getServiceCharge();
            // For PERCENTAGE the fixed charge is replaced by a percent of base, floored at the
            // minimum, e.g. fare 20, tip 2, toll 1, type "TIP", 5 percent, minimum 0.5: base 19,
            // charge max(0.5, 0.95) = 0.95; any other type returns the charge value unchanged.
            if (mType.getServiceChargeType() != null && mType.getServiceChargeType().compareToIgnoreCase("PERCENTAGE") == 0)
                service = Math.max(mType.getMinServiceCharge(), (service * base/ 100d));
        }
        return service;
    }


    public void startPaymentInternal(final int price, final int applicationFee, final int requestID, final String orderId, final boolean captureTip){
		mService.get().API().creditCardToken(R.string.loader_default_title, new WeakResponseRunnable<com.belroNex.API.Entities.PaymentDevice, PaymentDevice>(this) {
    		public void run(APIResponse<com.belroNex.API.Entities.PaymentDevice> response) {
    			if (response != null && response.succeded() && response.getResponse() != null) {
    				// While the backend marks the token as updating, this reschedules itself every
    				// TOKEN_TIMEOUT with the same arguments, with no retry limit.
    				if (response.getResponse().isUpdating()) {
    					// token is still being updated, try again later
    					mParent.get().mService.get().getWorkeHandler().postDelayed(new WeakRunnable<PaymentDevice>(mParent.get()) {
							public void run() {
								mParent.get().startPaymentInternal(price, applicationFee, requestID, orderId, captureTip);
							}
						}, TOKEN_TIMEOUT);
    					return;
    				} else {
                        PushedConfig.getInstance().setPaymentDeviceToken(response.getResponse().getToken());
                    }
    			}
                // A failed token response still proceeds to the payment with the stored token; the
                // logged amount is formatted from minor units, e.g. 2095 gives "20.95".
                if (mService.get().getAppAnalytics() != null)
                    mService.get().getAppAnalytics().paymentDevicePaymentEvent(PushedConfig.getInstance().getPaymentDevice(), PaymentDeviceStatus.STARTED.name(), String.format("%.2f", price / 100d), orderId, null);
                mParent.get().onStartPayment(price, applicationFee, requestID, orderId, captureTip);
    		}
		});
    }
    /**
     * Name saved to preferences and logged after a successful setup.
     */
    protected abstract String getPaymentDeviceName();
    protected abstract void onStartSetup();
    protected abstract void onStartPayment(int price, int applicationFee, int requestID, String orderId, boolean captureTip);
    /**
     * Forces the token fetch and onStartSetup even when a matching device name is already saved.
     */
    protected abstract boolean requireSetup();

    protected void onPaymentFinished(boolean success, String message, String tip, final String applicationFee, String orderId, String transaction_uuid, String authId, String scheme, String tokenType, String lastFourDigits, String brand, String expiryDate, boolean imprint){
        final ObjectRunnable<CardView.CardPaymentResult> callback = getCallback();
        // Without a stored callback the outcome is dropped, including analytics.
        if(callback != null){
            if(success){
                JSONObject post = new JSONObject();
                try {
                    post.put("order_id", orderId);
                    if(tip != null && tip.length() > 0)
                        post.put("tip", mMath.toInt(tip));
                    if (authId != null && authId.length() > 0)
                        post.put("authcode", authId);
                    if (transaction_uuid != null) {
                        post.put("transaction_uuid", transaction_uuid);
                    }
                    if (applicationFee != null)
                        post.put("application_fee", applicationFee);
                    post.put("transaction_ref", orderId);
                    if (scheme != null && scheme.length() > 0)
                        post.put("scheme", scheme);
                    post.put("currency_code", ClientConfig.getInstance().getCurrency());
                    post.put("transaction_origin_id", 4);
                    post.put("payment_processor_id", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A null or unparsable tip leaves the result amount at zero.
                DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance();
                double currency = 0;
                try {
                    if(tip != null)
                        currency = format.parse(tip).doubleValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (mService.get().getAppAnalytics() != null)
                    mService.get().getAppAnalytics().paymentDevicePaymentEvent(PushedConfig.getInstance().getPaymentDevice(), PaymentDeviceStatus.SUCCEEDED.name(), message, orderId, scheme);
                // The nested runnable only reacts to the server's answer for the recorded payment:
                // on success the card view is dismissed, otherwise the error is shown.
                CardView.CardPaymentResult result = new CardView.CardPaymentResult(mType!=null?mType.getAccountCardId() : 0, mType!=null?mType.getAccountId() : 0,
                    currency, tokenType, lastFourDigits, brand, expiryDate, null, post.toString(),
                    imprint, new WeakResponseRunnable<Payment, PaymentDevice>(this, message){
                    public void run(APIResponse<Payment> response) {
                        if (response != null && response.succeded())
                            mParent.get().mService.get().ensureActiveNotVisible(CardView.class, 0);
                        else
                            mParent.get().mService.get().showError(response);
                    }
                });
                callback.run(result);
            } else {
                if (mService.get().getAppAnalytics() != null)
                    mService.get().getAppAnalytics().paymentDevicePaymentEvent(PushedConfig.getInstance().getPaymentDevice(), PaymentDeviceStatus.FAILED.name(), message, orderId, scheme);
                // A failed payment is only rolled back when the active request already has a
                // payment and its type is CARD.
                if(mService.get() != null && mService.get().API() != null &&
                        mService.get().getActiveRequest() != null &&
                        mService.get().getActiveRequest().getPayment() != null &&
                        mService.get().getActiveRequest().getPaymentType() != null &&
                        mService.get().getActiveRequest().getPaymentType().equalsIgnoreCase(PaymentType.CARD.getValue())){
                    mService.get().API().deleteCreditcardPayment(mService.get().getActiveRequest().getPayment().getID(), R.string.loader_default_title, new WeakResponseRunnable<CreditcardPayment, PaymentDevice>(this){
                        public void run(APIResponse<CreditcardPayment> response) {
                            if (response != null && response.succeded()) {
                                // The request is switched to cash only after the server deletes
                                // the card payment; on error the callback is never run.
                                mService.get().getActiveRequest().setPaymentTypeInternal(PaymentType.CASH.getValue());
                                ObjectRunnable<CardView.CardPaymentResult> callback = mParent.get().getCallback();
                                if(callback != null)
                                    callback.run(null);
                            } else {
                                mParent.get().mService.get().showError(response);
                            }
                        }
                    });
                } else {
                    // Null tells the caller the payment failed with nothing to roll back.
                    callback.run(null);
                }
            }
        }
    }

    /**
     * Drops the activity and callback references; callbacks still pending afterwards find mService
     * null.
     */
    public void destroy(){
        mService = null;
        mCallback = null;
    }
}
