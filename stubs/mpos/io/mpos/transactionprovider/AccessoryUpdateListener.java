// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;

public interface AccessoryUpdateListener {

    void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details);

    void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details);
}
