/*
 * Outcome of a batch submission that sorts submitted transactions into successful, failed and
 * pending-manual-review lists, with a separate list of all transactions.
 */
package io.mpos.transactionprovider.offline;

import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

public interface SubmitTransactionsBatchProcessDetails {
	
	List<SubmittedTransaction> getSuccessfulTransactions();
	
	List<SubmittedTransaction> getFailedTransactions();
	
	List<SubmittedTransaction> getTransactionsPendingManualReview();
	
	List<SubmittedTransaction> getAllTransactions();
	
}
