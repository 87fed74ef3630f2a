// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared;

import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptionsFactory;

/**
 * Holds the provider the app shares.
 */
public class MposHelper {

    private static final ProviderOptionsFactory sProviderOptionsFactory = new ProviderOptionsFactory();
    private static volatile Provider sSharedProvider;

    public static ProviderOptionsFactory getProviderOptionsFactory() {
        return sProviderOptionsFactory;
    }

    public static Provider getSharedProvider() {
        return sSharedProvider;
    }

    public static void setSharedProvider(Provider provider) {
        sSharedProvider = provider;
    }

    public static void clearSharedProvider() {
        sSharedProvider = null;
    }
}
