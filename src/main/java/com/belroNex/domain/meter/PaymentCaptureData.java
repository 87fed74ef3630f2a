/*
 * Works out which payment details must be collected for a job, with one CaptureField per value.
 * setBooking sets each field's capture flag from the booking settings, the meter and meta payment
 * methods, the account and whether a tariff calculator prices the trip. mustCapture then reports
 * whether any flag is set. When the meter method is card with a card configured, or SMS link with
 * SMS payments enabled, most flags come from ClientConfig's card booking settings instead of the
 * booking's. isCardPaymentCapture stays false until setBooking runs.
 */
package com.belroNex.domain.meter;

import com.belroNex.API.Entities.Account;
import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingConfig;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.enums.MeterFallback;
import com.belroNex.API.PaymentType;
import com.belroNex.Util.FareCalculator;

public class PaymentCaptureData {
    private CaptureField<Double> mFare = new CaptureField<>();
    private CaptureField<Boolean> mVoucherReceived = new CaptureField<>();
    private CaptureField<String> mVoucher = new CaptureField<>();
    private CaptureField<String> mAccount = new CaptureField<>();
    private CaptureField<Double> mToll = new CaptureField<>();
    private CaptureField<Double> mTip = new CaptureField<>();
    private CaptureField<Integer> mWaiting = new CaptureField<>();
    private CaptureField<Integer> mPassengers = new CaptureField<>();
    private CaptureField<Double> mExtras = new CaptureField<>();
    private CaptureField<Double> mMileage = new CaptureField<>();
    private CaptureField<String> mEmail = new CaptureField<>();
    private CaptureField<AccountField> mAccountFields = new CaptureField<>();

    /**
     * True when the meter method is an online one the client is set up to take. In that case
     * setBooking reads most flags from the card booking settings.
     */
    private boolean mCardPaymentCapture;

    /**
     * Recomputes every flag on each call, so a later call fully replaces earlier results.
     * meterPaymentMethod is dereferenced before any null check. If bookingConfig is null, every
     * flag except account fields ends up false.
     */
    public void setBooking(BookingConfig bookingConfig,
                           Account account,
                           String metaPaymentMethod,
                           String meterPaymentMethod,
                           boolean useTariff,
                           FareCalculator calculator) {
        // && binds tighter than ||, so this reads: card with any card configured, or SMS link with
        // SMS payments on in the booking. Both comparisons ignore case.
        mCardPaymentCapture = bookingConfig != null &&
                (meterPaymentMethod.equalsIgnoreCase(PaymentType.CARD.getValue()) && ClientConfig.getInstance().hasAnyCard() ||
                        meterPaymentMethod.equalsIgnoreCase(PaymentType.SMSLINK.getValue()) &&
                                bookingConfig.getSmsPayments());
        // Card or SMS link whatever the configuration. It forces fare capture below when no tariff
        // is in use.
        final boolean onlineMethods = meterPaymentMethod.equalsIgnoreCase(PaymentType.CARD.getValue()) ||
                meterPaymentMethod.equalsIgnoreCase(PaymentType.SMSLINK.getValue());

        // Fare is captured in three cases: the booking asks for it and no tariff is in use
        // (useTariff false or no calculator); the calculator is a disabled meter and the fallback
        // is Capture; or an online method is used without a tariff. For example, captureFare on,
        // useTariff true and an enabled meter calculator gives false.
        mFare.setCapture(bookingConfig != null && (bookingConfig.getCaptureFare() && (!useTariff || calculator == null) ||
                calculator != null && calculator.isMeter() && !calculator.isMeterEnabled() &&
                        ClientConfig.getInstance().getMeterFallback() == MeterFallback.Capture ||
                onlineMethods && (!useTariff || calculator == null)
        ));
        // A voucher setting of 2 enables this field and 1 enables the received flag below. Both
        // read the same source, so at most one of the two is set.
        mVoucher.setCapture(mCardPaymentCapture ?
                ClientConfig.getInstance().getCard().getBooking().getPaymentVoucher() == 2:
                bookingConfig != null && bookingConfig.getPaymentVoucher() == 2);
        mVoucherReceived.setCapture(mCardPaymentCapture ?
                ClientConfig.getInstance().getCard().getBooking().getPaymentVoucher() == 1:
                bookingConfig != null && bookingConfig.getPaymentVoucher() == 1);
        // Needs an invoice meter method while the meta method is not invoice. The constant is the
        // receiver, so a null metaPaymentMethod gives false from equalsIgnoreCase, and the account
        // is then asked for.
        mAccount.setCapture(bookingConfig != null && PaymentType.INVOICE.getValue().equalsIgnoreCase(meterPaymentMethod) && !PaymentType.INVOICE.getValue().equalsIgnoreCase(metaPaymentMethod));
        mToll.setCapture(mCardPaymentCapture ?
                ClientConfig.getInstance().getCard().getBooking().getCaptureToll():
                bookingConfig != null && bookingConfig.getCaptureToll());
        mTip.setCapture(mCardPaymentCapture ?
                ClientConfig.getInstance().getCard().getBooking().getCaptureTip():
                bookingConfig != null && bookingConfig.getCaptureTip());
        // Waiting, extras and mileage, like fare, are suppressed whenever useTariff is true and a
        // calculator is given.
        mWaiting.setCapture((mCardPaymentCapture ?
                ClientConfig.getInstance().getCard().getBooking().getCaptureWait() != 0:
                bookingConfig != null && bookingConfig.getCaptureWait() != 0) &&
                (!useTariff || calculator == null));
        mPassengers.setCapture(mCardPaymentCapture ?
                ClientConfig.getInstance().getCard().getBooking().getCapturePPL():
                bookingConfig != null && bookingConfig.getCapturePPL());
        mExtras.setCapture((mCardPaymentCapture ?
                ClientConfig.getInstance().getCard().getBooking().getCaptureExtras():
                bookingConfig != null && bookingConfig.getCaptureExtras()) && (!useTariff || calculator == null));
        mMileage.setCapture((mCardPaymentCapture ?
                ClientConfig.getInstance().getCard().getBooking().getCaptureMileage():
                bookingConfig != null && bookingConfig.getCaptureMileage()) && (!useTariff || calculator == null));
        mEmail.setCapture(mCardPaymentCapture ?
                ClientConfig.getInstance().getCard().getBooking().getCaptureEmail():
                bookingConfig != null && bookingConfig.getCaptureEmail());
        // Ignores bookingConfig and mCardPaymentCapture. An invoice meter method plus an account
        // with a non-null field list is enough.
        mAccountFields.setCapture(meterPaymentMethod.compareToIgnoreCase(PaymentType.INVOICE.getValue()) == 0 && account != null && account.getFields() != null);
    }

    /**
     * Short-circuits at the first field whose capture flag is set.
     */
    public boolean mustCapture() {
        return mFare.mustCapture() ||
        mVoucherReceived.mustCapture() ||
        mVoucher.mustCapture() ||
        mAccount.mustCapture() ||
        mToll.mustCapture() ||
        mTip.mustCapture() ||
        mWaiting.mustCapture() ||
        mPassengers.mustCapture() ||
        mExtras.mustCapture() ||
        mMileage.mustCapture() ||
        mEmail.mustCapture() ||
        mAccountFields.mustCapture();
    }

    public boolean isCardPaymentCapture() {
        return mCardPaymentCapture;
    }

    /**
     * The getters hand out the held field objects themselves, so values set on them land in this
     * instance.
     */
    public CaptureField<Double> getFare() {
        return mFare;
    }

    public CaptureField<Boolean> getVoucherReceived() {
        return mVoucherReceived;
    }

    public CaptureField<String> getVoucher() {
        return mVoucher;
    }

    public CaptureField<String> getAccount() {
        return mAccount;
    }

    public CaptureField<Double> getToll() {
        return mToll;
    }

    public CaptureField<Double> getTip() {
        return mTip;
    }

    public CaptureField<Integer> getWaiting() {
        return mWaiting;
    }

    public CaptureField<Integer> getPassengers() {
        return mPassengers;
    }

    public CaptureField<Double> getExtras() {
        return mExtras;
    }

    public CaptureField<Double> getMileage() {
        return mMileage;
    }

    public CaptureField<String> getEmail() {
        return mEmail;
    }

    public CaptureField<AccountField> getAccountFields() {
        return mAccountFields;
    }
}
