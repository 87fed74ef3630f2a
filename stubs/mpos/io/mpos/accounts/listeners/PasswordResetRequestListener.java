// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accounts.listeners;

import io.mpos.errors.MposError;

public interface PasswordResetRequestListener {

    void onPasswordResetRequestSuccessful(String username);

    void onPasswordResetRequestFailure(String username, MposError error);
}
