// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.mock.transaction.helper;

import io.mpos.accessories.Accessory;
import io.mpos.mock.MockConfiguration;
import io.mpos.provider.Provider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes the reader whitelist the stand-in payment service returns.
 */
public class MockWhitelistMapper {

    private final Provider mProvider;

    public MockWhitelistMapper(Provider provider) {
        mProvider = provider;
    }

    /**
     * INCLUDE_CONNECTED lists the connected reader; EXCLUDE_CONNECTED lists none.
     */
    public Set<WhitelistAccessory> map(MockConfiguration.WhitelistBehavior behavior) {
        Set<WhitelistAccessory> whitelist = new HashSet<WhitelistAccessory>();
        Accessory connected = ((DefaultProvider) mProvider).getAccessoryModule().getConnectedAccessory();
        if (behavior == MockConfiguration.WhitelistBehavior.INCLUDE_CONNECTED && connected != null) {
            whitelist.add(new WhitelistAccessory(connected.getAccessoryParameters().getAccessoryFamily()));
        }
        return whitelist;
    }
}
