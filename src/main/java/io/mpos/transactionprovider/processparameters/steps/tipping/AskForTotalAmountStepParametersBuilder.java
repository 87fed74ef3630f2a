/*
 * Fluent builder for a tipping step that asks for the total amount instead of the tip alone. Its
 * setters store their values and return this for chaining. build passes the builder to the
 * TippingProcessStepParameters constructor that sets askForTotalAmount to true. Unlike the
 * tip-amount builder, it also carries the zeroAmountDefaultsToTransactionAmount flag into the
 * result.
 */
package io.mpos.transactionprovider.processparameters.steps.tipping;

import java.math.BigDecimal;

public class AskForTotalAmountStepParametersBuilder {
	
	BigDecimal suggestedAmount;
	/**
	 * Both digit limits stay null until numberFormat sets them as a pair.
	 */
	Integer integerDigits;
	Integer fractionDigits;
	/**
	 * A primitive field, so it defaults to false unless the setter is called.
	 */
	boolean zeroAmountDefaultsToTransactionAmount;
	/**
	 * Defaults to true, so the confirmation screen is shown unless turned off.
	 */
	boolean showConfirmationScreen = true;
	
	public TippingProcessStepParameters build() {
		return new TippingProcessStepParameters(this);
	}
	
	public AskForTotalAmountStepParametersBuilder numberFormat(int integerDigits, int fractionDigits) {
		this.integerDigits = integerDigits;
		this.fractionDigits = fractionDigits;
		return this;
	}
	
	public AskForTotalAmountStepParametersBuilder showConfirmationScreen(boolean showConfirmationScreen) {
		this.showConfirmationScreen = showConfirmationScreen;
		return this;
	}
	
	public AskForTotalAmountStepParametersBuilder suggestedAmount(BigDecimal suggestedAmount) {
		this.suggestedAmount = suggestedAmount;
		return this;
	}
	
	public AskForTotalAmountStepParametersBuilder zeroAmountDefaultsToTransactionAmount(boolean zeroAmountDefaultsToTransactionAmount) {
		this.zeroAmountDefaultsToTransactionAmount = zeroAmountDefaultsToTransactionAmount;
		return this;
	}
}
