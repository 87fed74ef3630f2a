// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions.actionsupport;

import io.mpos.paymentdetails.ApplicationInformation;

import java.util.List;

/**
 * The applications to choose from, for APPLICATION_SELECTION.
 */
public class ApplicationSelectionTransactionActionSupport implements TransactionActionSupport {

    private final List<ApplicationInformation> mApplications;

    public ApplicationSelectionTransactionActionSupport(List<ApplicationInformation> applications) {
        mApplications = applications;
    }

    public List<ApplicationInformation> getApplications() {
        return mApplications;
    }
}
