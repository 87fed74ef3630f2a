// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accounts.listeners;

import io.mpos.errors.MposError;

public interface LoginListener {

    void onLoginSuccessful(String username, String transactionToken, String merchantIdentifier);

    void onLoginFailure(String username, MposError error);
}
