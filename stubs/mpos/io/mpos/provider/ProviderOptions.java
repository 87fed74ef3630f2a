// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider;

import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * The environment and merchant credentials a provider works with.
 */
public class ProviderOptions {

    private final ProviderMode mProviderMode;
    private String mMerchantIdentifier;
    private String mMerchantSecretKey;
    private final EnumSet<TransactionAction> mSupportedActions;

    ProviderOptions(ProviderMode providerMode, String merchantIdentifier, String merchantSecretKey, EnumSet<TransactionAction> supportedActions) {
        mProviderMode = providerMode;
        mMerchantIdentifier = merchantIdentifier;
        mMerchantSecretKey = merchantSecretKey;
        mSupportedActions = supportedActions;
    }

    public ProviderMode getProviderMode() {
        return mProviderMode;
    }

    public String getMerchantIdentifier() {
        return mMerchantIdentifier;
    }

    public void setMerchantCredentials(String merchantIdentifier, String merchantSecretKey) {
        mMerchantIdentifier = merchantIdentifier;
        mMerchantSecretKey = merchantSecretKey;
    }
}
