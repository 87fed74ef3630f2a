// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.mock.transaction.helper;

import io.mpos.internal.processing.ProcessingOptionsContainer;
import io.mpos.mock.MockConfiguration;

/**
 * Makes the processing options the stand-in payment service returns.
 */
public class MockProcessingOptionsFactory {

    public ProcessingOptionsContainer create(MockConfiguration configuration) {
        return new ProcessingOptionsContainer();
    }
}
