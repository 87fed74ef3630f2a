// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

/**
 * Which transactions a query returns; built empty, it matches all.
 */
public class FilterParameters {

    private FilterParameters() {
    }

    public static class Builder {

        public FilterParameters build() {
            return new FilterParameters();
        }
    }
}
