/*
 * Holds the offline module status given at construction and returns it unchanged, as the
 * ConfigurationDetails view of the offline configuration.
 */
package io.mpos.offline.configuration;

import io.mpos.transactionprovider.configuration.ConfigurationDetails;
import io.mpos.transactionprovider.offline.OfflineModuleStatus;

public class OfflineConfigurationDetails implements ConfigurationDetails {

    private final OfflineModuleStatus offlineModuleStatus;

    public OfflineConfigurationDetails(OfflineModuleStatus tms2Status) {
        offlineModuleStatus = tms2Status;
    }

    @Override
    public OfflineModuleStatus getOfflineModuleStatus() {
        return offlineModuleStatus;
    }
}
