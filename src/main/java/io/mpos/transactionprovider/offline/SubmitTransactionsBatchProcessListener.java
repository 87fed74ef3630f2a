/*
 * Callback for batch submission that receives the batch details and an MposError in a single
 * onCompleted call.
 */
package io.mpos.transactionprovider.offline;

import io.mpos.annotation.Experimental;
import io.mpos.errors.MposError;

@Experimental
public interface SubmitTransactionsBatchProcessListener {
	
	void onCompleted(SubmitTransactionsBatchProcessDetails details, MposError mposError);
}
