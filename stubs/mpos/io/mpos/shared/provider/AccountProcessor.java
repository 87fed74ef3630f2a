// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.provider;

import io.mpos.a.g.a.e;
import io.mpos.a.g.a.f;

import java.util.UUID;

/**
 * Merchant accounts at the stand-in payment service. It accepts every login: the merchant is
 * named after the user and gets a new transaction token each time.
 */
public class AccountProcessor {

    /**
     * Login of a user of an application.
     */
    public void a(String applicationIdentifier, String username, String password, e listener) {
        listener.success(UUID.randomUUID().toString(), username);
    }

    /**
     * Password reset for a user of an application; the stand-in sends no mail.
     */
    public void a(String applicationIdentifier, String username, f listener) {
        listener.success();
    }
}
