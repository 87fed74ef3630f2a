// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider;

import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

public class ProviderOptionsFactory {

    /**
     * supportedActions are the actions the integrator answers.
     */
    public ProviderOptions createProviderOptions(ProviderMode providerMode, String merchantIdentifier, String merchantSecretKey, EnumSet<TransactionAction> supportedActions) {
        return new ProviderOptions(providerMode, merchantIdentifier, merchantSecretKey, supportedActions);
    }
}
