// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;

/**
 * Hears what happens on the card reader itself.
 */
public interface AccessoryComponentListener {

    void onAccessoryBatteryEvent(Accessory accessory, AccessoryBatteryState batteryState, int batteryLevelInPercent);

    void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent event);

    void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent event);

    void onAccessoryStateChange(Accessory accessory, AccessoryState state);
}
