// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.provider;

import io.mpos.accessories.Accessory;
import io.mpos.internal.processing.ProcessingOptionsContainer;

import java.util.Set;

/**
 * What the payment service sent last: the allowed card readers and the processing options.
 */
public class ResourceHandler {

    private volatile Set<WhitelistAccessory> mWhitelist;
    private volatile ProcessingOptionsContainer mProcessingOptionsContainer;

    public void updateWhitelist(Set<WhitelistAccessory> whitelist) {
        mWhitelist = whitelist;
    }

    /**
     * Every reader is allowed until the payment service has sent a whitelist.
     */
    public boolean isWhitelisted(Accessory accessory) {
        Set<WhitelistAccessory> whitelist = mWhitelist;
        if (whitelist == null) {
            return true;
        }
        for (WhitelistAccessory allowed : whitelist) {
            if (allowed.getAccessoryFamily() == accessory.getAccessoryParameters().getAccessoryFamily()) {
                return true;
            }
        }
        return false;
    }

    public void setProcessingOptionsContainer(ProcessingOptionsContainer processingOptionsContainer) {
        mProcessingOptionsContainer = processingOptionsContainer;
    }
}
