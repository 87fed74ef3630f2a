/*
 * Status of the offline module, with UNKNOWN as a third value beside the two definite states
 * ENABLED and DISABLED.
 */
package io.mpos.transactionprovider.offline;

import io.mpos.annotation.Experimental;

@Experimental
public enum OfflineModuleStatus {
	
	UNKNOWN,
	ENABLED,
	DISABLED
	
}
