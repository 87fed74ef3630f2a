/*
 * Kinds of process step parameters; TippingProcessStepParameters reports TIPPING from getType.
 */
package io.mpos.transactionprovider.processparameters.steps;

public enum ProcessStepParametersType {
	
	TIPPING;
}
