/*
 * Parameters for a tipping process step. Instances come only from the two package-private
 * constructors, each fed by one builder, and the nested Builder just chooses which builder to
 * start with. askForTotalAmount records which builder was used. The fields are private and have
 * getters but no setters, so the values are fixed once build returns.
 */
package io.mpos.transactionprovider.processparameters.steps.tipping;

import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;
import io.mpos.transactionprovider.processparameters.steps.ProcessStepParametersType;

import java.math.BigDecimal;

public class TippingProcessStepParameters implements ProcessStepParameters {
	
	private boolean askForTotalAmount;
	private BigDecimal suggestedAmount;
	/**
	 * Both digit fields are null when numberFormat was never called on the builder, so readers of
	 * the getters must allow for null.
	 */
	private Integer integerDigits;
	private Integer fractionDigits;
	private boolean showConfirmationScreen;
	/**
	 * Always false for the tip-amount path, because that constructor never assigns it and only the
	 * total-amount builder carries this flag.
	 */
	private boolean zeroAmountDefaultsToTransactionAmount;
	
	/**
	 * The only no-argument constructor is private, so code outside this class must create
	 * instances through one of the builders.
	 */
	private TippingProcessStepParameters() {}
	
	TippingProcessStepParameters(AskForTipAmountStepParametersBuilder builder) {
		this.askForTotalAmount = false;
		this.suggestedAmount = builder.suggestedAmount;
		this.showConfirmationScreen = builder.showConfirmationScreen;
		this.integerDigits = builder.integerDigits;
		this.fractionDigits = builder.fractionDigits;
	}
	
	TippingProcessStepParameters(AskForTotalAmountStepParametersBuilder builder) {
		this.askForTotalAmount = true;
		this.suggestedAmount = builder.suggestedAmount;
		this.showConfirmationScreen = builder.showConfirmationScreen;
		this.zeroAmountDefaultsToTransactionAmount = builder.zeroAmountDefaultsToTransactionAmount;
		this.integerDigits = builder.integerDigits;
		this.fractionDigits = builder.fractionDigits;
	}
	
	public Integer getFractionDigits() {
		return fractionDigits;
	}
	
	public Integer getIntegerDigits() {
		return integerDigits;
	}
	
	public BigDecimal getSuggestedAmount() {
		return suggestedAmount;
	}
	
	@Override
	public ProcessStepParametersType getType() {
		return ProcessStepParametersType.TIPPING;
	}
	
	public boolean isAskForTotalAmount() {
		return askForTotalAmount;
	}
	
	public boolean isShowConfirmationScreen() {
		return showConfirmationScreen;
	}
	
	public boolean isZeroAmountDefaultsToTransactionAmount() {
		return zeroAmountDefaultsToTransactionAmount;
	}
	
	/**
	 * Entry point for construction. For example, new Builder().askForTipAmount().numberFormat(5,
	 * 2).build() gives askForTotalAmount false, integerDigits 5, fractionDigits 2,
	 * showConfirmationScreen true and a null suggestedAmount.
	 */
	public static class Builder {
		
		public AskForTipAmountStepParametersBuilder askForTipAmount() {
			return new AskForTipAmountStepParametersBuilder();
		}
		
		public AskForTotalAmountStepParametersBuilder askForTotalAmount() {
			return new AskForTotalAmountStepParametersBuilder();
		}
	}
}
