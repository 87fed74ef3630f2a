package io.mpos.shared.transactions;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.DccStatusDetails;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Holds the result of a dynamic currency conversion (status, lookup status, converted amount and
 * currency, rate, markup, supported card schemes) as a mutable value object. Setters fill it field
 * by field. mergeWithDccDetails overlays another instance onto this one, keeping this object's
 * value wherever the other holds null. Every field except amount, rate and markup starts with a
 * non-null default, so those defaults also win in a merge.
 */
public class DefaultDccDetails implements DccDetails {

	/**
	 * Starts as NOT_AVAILABLE, so an object that was never filled reports no conversion.
	 */
	private DccStatus mStatus = DccStatus.NOT_AVAILABLE;
	/**
	 * Starts as an empty set rather than null; the getter returns this same set, so callers that
	 * change it change this object.
	 */
	private EnumSet<PaymentDetailsScheme> mSupportedSchemes = EnumSet.noneOf(PaymentDetailsScheme.class);
	private DccLookupStatus mLookupStatus = DccLookupStatus.UNKNOWN;
	private DccStatusDetails mStatusDetails = DccStatusDetails.NOT_AVAILABLE;
	/**
	 * Null until set; the merge treats null as "no value", so an unset amount never overwrites one
	 * held by another object.
	 */
	private BigDecimal mConvertedAmount;
	private Currency mConvertedCurrency = Currency.UNKNOWN;
	private BigDecimal mRate;
	private BigDecimal mMarkup;

	@Override
	public BigDecimal getConvertedAmount() {
		return mConvertedAmount;
	}

	@Override
	public Currency getConvertedCurrency() {
		return mConvertedCurrency;
	}

	public DccLookupStatus getLookupStatus() {
		return mLookupStatus;
	}

    @Override
    public BigDecimal getMarkup() {
        return mMarkup;
    }

    @Override
	public BigDecimal getRate() {
		return mRate;
	}

	@Override
	public DccStatus getStatus() {
		return mStatus;
	}

	@Override
	public DccStatusDetails getStatusDetails() {
		return mStatusDetails;
	}

	public EnumSet<PaymentDetailsScheme> getSupportedSchemes() {
		return mSupportedSchemes;
	}

	public void mergeWithDccDetails(DccDetails other) {
		// The argument must be a DefaultDccDetails, or this cast throws ClassCastException; a null
		// argument throws NullPointerException on the first getter.
		DefaultDccDetails dccDetails = (DefaultDccDetails) other;
		// Each field is copied only when non-null. For example, if this object holds rate 1.1 and
		// the other holds rate null and markup 0.03, the result keeps 1.1 and takes 0.03.
		if (dccDetails.getStatusDetails() != null) mStatusDetails = dccDetails.getStatusDetails();
		if (dccDetails.getConvertedAmount() != null) mConvertedAmount = dccDetails.getConvertedAmount();
		if (dccDetails.getConvertedCurrency() != null) mConvertedCurrency = dccDetails.getConvertedCurrency();
		if (dccDetails.getStatus() != null) mStatus = dccDetails.getStatus();
		if (dccDetails.getLookupStatus() != null) mLookupStatus = dccDetails.getLookupStatus();
        if (dccDetails.getMarkup() != null) mMarkup = dccDetails.getMarkup();
        if (dccDetails.getRate() != null) mRate = dccDetails.getRate();
		// The reference is copied, not the set itself, so both objects then share one EnumSet.
		if (dccDetails.getSupportedSchemes() != null) mSupportedSchemes = dccDetails.getSupportedSchemes();
	}

	public void setConvertedAmount(BigDecimal convertedAmount) {
		mConvertedAmount = convertedAmount;
	}

	public void setConvertedCurrency(Currency convertedCurrency) {
		mConvertedCurrency = convertedCurrency;
	}

	public void setDccLookupStatus(DccLookupStatus lookupStatus) {
		mLookupStatus = lookupStatus;
	}

    /**
     * The parameter shadows the field, so the explicit this is needed for the assignment.
     */
    public void setMarkup(BigDecimal mMarkup) {
        this.mMarkup = mMarkup;
    }

    public void setRate(BigDecimal rate) {
		mRate = rate;
	}

	public void setStatus(DccStatus status) {
		mStatus = status;
	}

	public void setStatusDetails(DccStatusDetails statusDetails) {
		mStatusDetails = statusDetails;
	}

	/**
	 * Accepts null; a later merge from this object then skips the scheme set.
	 */
	public void setSupportedSchemes(EnumSet<PaymentDetailsScheme> supportedSchemes) {
		mSupportedSchemes = supportedSchemes;
	}

	@Override public String toString() {
		return "DefaultDccDetails{" +
				"mStatus=" + mStatus +
				", mSupportedSchemes=" + mSupportedSchemes +
				", mLookupStatus=" + mLookupStatus +
				", mStatusDetails=" + mStatusDetails +
				", mConvertedAmount=" + mConvertedAmount +
				", mConvertedCurrency=" + mConvertedCurrency +
				", mRate=" + mRate +
                ", mMarkup=" + mMarkup +
                '}';
	}
}
