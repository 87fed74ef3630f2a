/*
 * Declares the transaction operations available in offline mode: starting a transaction, looking
 * one up by identifier, amending one, querying stored transactions page by page, and submitting
 * stored transactions as a batch. Results come back through listener callbacks. Starting and
 * amending also return a TransactionProcess handle right away. Batch submission returns a
 * SubmitTransactionsBatchProcess, and its outcome arrives later through
 * SubmitTransactionsBatchProcessListener as a SubmitTransactionsBatchProcessDetails.
 */
package io.mpos.transactionprovider.offline;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.annotation.Experimental;
import io.mpos.core.cardpresent.offline.SubmitTransactionsBatchProcess;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.LookupTransactionListener;
import io.mpos.transactionprovider.QueryTransactionsListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Experimental module for offline batched transaction processing.
 */
@Experimental
public interface OfflineModule {
	
	TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters transactionProcessParameters, TransactionProcessListener processListener);
	
	void lookupTransaction(String identifier, LookupTransactionListener listener);
	
	TransactionProcess amendTransaction(TransactionParameters amendmentParameters, BasicTransactionProcessListener listener);
	
	/**
	 * The limit and offset arguments select a window of the filtered results, and
	 * sortByDateDescending chooses the order they are returned in.
	 */
	void queryTransactions(FilterParameters parameters, boolean sortByDateDescending, int limit, int offset, QueryTransactionsListener listener);
	
	SubmitTransactionsBatchProcess submitTransactionsBatch(SubmitTransactionsBatchProcessListener batchProcessListener);
}
