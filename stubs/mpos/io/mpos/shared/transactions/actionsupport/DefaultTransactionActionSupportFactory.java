// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.transactions.actionsupport;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * Gives the typed view of the data that comes with an action.
 */
public class DefaultTransactionActionSupportFactory {

    /**
     * For the action APPLICATION_SELECTION.
     */
    public ApplicationSelectionTransactionActionSupport createApplications(TransactionAction action, TransactionActionSupport support) {
        return (ApplicationSelectionTransactionActionSupport) support;
    }
}
