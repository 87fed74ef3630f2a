/*
 * Offline counterpart of the backend query processor. Each of its three query methods throws
 * MposRuntimeException with ErrorType.INTERNAL_INCONSISTENCY instead of calling its listener, so
 * it never delivers a query page, receipt result or lookup result.
 */
package io.mpos.payworks.processing;

import io.mpos.core.processors.BaseTxQueryProcessor;
import io.mpos.core.processors.listeners.ReceiptListener;
import io.mpos.core.processors.listeners.TransactionListListener;
import io.mpos.core.processors.listeners.TransactionLookupListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.Provider;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

public class OfflineTxQueryProcessor extends BaseTxQueryProcessor {

    public OfflineTxQueryProcessor(Provider provider) {
        super(provider);
    }

    /**
     * The filter and page arguments are ignored; nothing is checked before the throw.
     */
    @Override
    public void queryTransactions(FilterParameters filterParameters, boolean includeAdditionalCompoundData, int pageIndex, int pageSize, Locale locale, TransactionListListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void sendCustomerReceiptForTransaction(String transactionIdentifier, String email, Locale locale, ReceiptListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void lookupTransaction(String identifier, Locale locale, TransactionLookupListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }
}
