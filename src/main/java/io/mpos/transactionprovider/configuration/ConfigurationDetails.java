/*
 * Result of a configuration synchronization, reporting the offline module's status as UNKNOWN,
 * ENABLED or DISABLED.
 */
package io.mpos.transactionprovider.configuration;

import io.mpos.annotation.Experimental;
import io.mpos.transactionprovider.offline.OfflineModuleStatus;

@Experimental
public interface ConfigurationDetails {
	
	OfflineModuleStatus getOfflineModuleStatus();
}
