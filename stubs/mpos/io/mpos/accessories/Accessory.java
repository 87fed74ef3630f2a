// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories;

import io.mpos.accessories.parameters.AccessoryParameters;

/**
 * A card reader; the stand-in reader is simulated, so it is always found where the parameters
 * say.
 */
public class Accessory {

    private final AccessoryParameters mAccessoryParameters;
    private volatile AccessoryConnectionState mConnectionState = AccessoryConnectionState.DISCONNECTED;

    public Accessory(AccessoryParameters accessoryParameters) {
        mAccessoryParameters = accessoryParameters;
    }

    public AccessoryParameters getAccessoryParameters() {
        return mAccessoryParameters;
    }

    public AccessoryConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(AccessoryConnectionState connectionState) {
        mConnectionState = connectionState;
    }
}
