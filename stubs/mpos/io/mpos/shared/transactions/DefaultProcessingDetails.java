// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.transactions;

import io.mpos.transactions.ProcessingDetails;

/**
 * When and under which identifier the payment service processed a transaction.
 */
public class DefaultProcessingDetails implements ProcessingDetails {

    private final String mProcessedAt;
    private final String mIdentifier;

    public DefaultProcessingDetails(String processedAt, String identifier) {
        mProcessedAt = processedAt;
        mIdentifier = identifier;
    }

    @Override
    public String toString() {
        return "ProcessingDetails{processedAt=" + mProcessedAt + ", identifier=" + mIdentifier + "}";
    }
}
