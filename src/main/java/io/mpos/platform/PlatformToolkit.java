/*
 * Declares what a platform must supply: device information, event dispatch, logging, localization,
 * asset loading, a debug-build flag, and creation of an Accessory from AccessoryParameters.
 */
package io.mpos.platform;

import io.mpos.a.f.LocalizationToolbox;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;

public interface PlatformToolkit {
    DeviceInformation getDeviceInformation();

    EventDispatcher getEventDispatcher();

    MposLogger getLogger();

    boolean isDebugBuild();

    LocalizationToolbox getLocalizationToolbox();

    AssetsLoader getAssetsLoader();

    Accessory createAccessory(AccessoryParameters accessoryParameters);
}
