// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.transactionprovider;

/**
 * Which kinds of process are running; only one card process may run at a time.
 */
public class ProcessTracker {

    private volatile boolean mCardProcessOngoing;
    private volatile boolean mNonCardProcessOngoing;

    public boolean isCardProcessOngoing() {
        return mCardProcessOngoing;
    }

    public void setCardProcessOngoing(boolean ongoing) {
        mCardProcessOngoing = ongoing;
    }

    public void setNonCardProcessOngoing(boolean ongoing) {
        mNonCardProcessOngoing = ongoing;
    }
}
