/*
 * Callback for a configuration synchronization, receiving the resulting ConfigurationDetails and
 * an MposError together in a single onCompleted call.
 */
package io.mpos.transactionprovider.configuration;

import io.mpos.annotation.Experimental;
import io.mpos.errors.MposError;

@Experimental
public interface SynchronizeConfigurationProcessListener {
	
	void onCompleted(ConfigurationDetails configurationDetails, MposError mposError);
}
