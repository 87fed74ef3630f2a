// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.a.g.a;

import io.mpos.errors.MposError;

/**
 * Result of a login.
 */
public interface e {

    void success(String transactionToken, String merchantIdentifier);

    void failure(MposError error);
}
