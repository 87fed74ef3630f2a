// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

/**
 * Which card reader to use and how to reach it.
 */
public class AccessoryParameters {

    private final AccessoryFamily mAccessoryFamily;
    private boolean mBluetooth;
    private boolean mKeepAlive;

    private AccessoryParameters(AccessoryFamily accessoryFamily) {
        mAccessoryFamily = accessoryFamily;
    }

    public AccessoryFamily getAccessoryFamily() {
        return mAccessoryFamily;
    }

    /**
     * False unless set: the reader is disconnected after each transaction.
     */
    public boolean isKeepAlive() {
        return mKeepAlive;
    }

    public static class Builder {

        private final AccessoryParameters mParameters;

        public Builder(AccessoryFamily accessoryFamily) {
            mParameters = new AccessoryParameters(accessoryFamily);
        }

        /**
         * The reader is reached over Bluetooth.
         */
        public Builder bluetooth() {
            mParameters.mBluetooth = true;
            return this;
        }

        public AccessoryParameters build() {
            return mParameters;
        }
    }
}
