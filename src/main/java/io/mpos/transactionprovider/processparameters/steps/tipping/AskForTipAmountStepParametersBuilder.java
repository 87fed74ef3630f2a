/*
 * Fluent builder for a tipping step that asks for the tip amount on its own. Each setter stores
 * its value and returns this, so calls can be chained. build passes the builder to a
 * package-private TippingProcessStepParameters constructor, which copies the fields and sets
 * askForTotalAmount to false.
 */
package io.mpos.transactionprovider.processparameters.steps.tipping;

import java.math.BigDecimal;

public class AskForTipAmountStepParametersBuilder {
	
	BigDecimal suggestedAmount;
	/**
	 * These are boxed Integers, so both digit limits stay null until numberFormat is called, and
	 * numberFormat always sets them as a pair.
	 */
	Integer integerDigits;
	Integer fractionDigits;
	/**
	 * Defaults to true, so the confirmation screen is shown unless a caller turns it off.
	 */
	boolean showConfirmationScreen = true;
	
	public TippingProcessStepParameters build() {
		return new TippingProcessStepParameters(this);
	}
	
	public AskForTipAmountStepParametersBuilder numberFormat(int integerDigits, int fractionDigits) {
		this.integerDigits = integerDigits;
		this.fractionDigits = fractionDigits;
		return this;
	}
	
	public AskForTipAmountStepParametersBuilder showConfirmationScreen(boolean showConfirmationScreen) {
		this.showConfirmationScreen = showConfirmationScreen;
		return this;
	}
	
	public AskForTipAmountStepParametersBuilder suggestedAmount(BigDecimal suggestedAmount) {
		this.suggestedAmount = suggestedAmount;
		return this;
	}
}
