// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider.listener;

import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;

/**
 * Hears what the card reader shows on its display.
 */
public interface ProviderComponentListener {

    void onDisplayUpdate(String[] displayText, DisplayUpdateType updateType, DisplayUpdateSupport supportObject);
}
