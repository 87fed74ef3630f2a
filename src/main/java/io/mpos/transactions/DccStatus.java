/*
 * Coarse DCC outcome; DccStatusDetails provides finer values such as NOT_APPLIED_BY_SHOPPER.
 */
package io.mpos.transactions;

public enum DccStatus {
	
	NOT_AVAILABLE,
	APPLIED,
	NOT_APPLIED,
	ERROR;
}
