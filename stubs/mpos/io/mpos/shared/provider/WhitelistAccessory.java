// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.provider;

import io.mpos.accessories.AccessoryFamily;

/**
 * A kind of card reader the payment service allows.
 */
public class WhitelistAccessory {

    private final AccessoryFamily mAccessoryFamily;

    public WhitelistAccessory(AccessoryFamily accessoryFamily) {
        mAccessoryFamily = accessoryFamily;
    }

    public AccessoryFamily getAccessoryFamily() {
        return mAccessoryFamily;
    }
}
