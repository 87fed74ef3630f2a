/*
 * Produces the set of whitelisted card readers for the current merchant. It first checks the
 * WhitelistCache entry keyed by merchant identifier and otherwise sends a backend request. The
 * network path turns the asynchronous ServiceCallback into a blocking call: the callback stores a
 * result and counts down a one-count latch that the calling thread waits on. The outcome is a
 * TwoValueHolder holding either the accessory set or an MposError, and call() offers the same
 * blocking lookup to executors.
 */
package io.mpos.payworks.processing;

import io.mpos.core.processing.ProcessingOptionsContainer;
import io.mpos.core.processors.ServiceSender;
import io.mpos.core.processors.backend.services.ServiceCallback;
import io.mpos.core.processors.backend.services.ServiceRequest;
import io.mpos.core.processors.backend.services.configuration.LoadWhitelistAccessoriesRequest;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ResourceHandler;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** Looks up the whitelisted card readers, from the cache or else from the backend. */
public class WhitelistAccessoryLookupTask implements Callable {
    private ProviderOptions providerOptions;
    private ServiceSender serviceSender;
    /**
     * Created with a count of one and never reset. Each callback counts it down, and once it
     * reaches zero any later await returns at once.
     */
    private CountDownLatch responseLatch;
    /**
     * Written on the callback's thread and read after await(). The latch's countDown and await
     * pair makes that write visible to the reading thread.
     */
    private TwoValueHolder<Set<WhitelistAccessory>, MposError> result;
    private DeviceInformation deviceInfo;
    private ResourceHandler resourceHandler;
    private WhitelistCache whitelistCache;
    private DTOConversionHelper conversionHelper;

    /**
     * Device information, provider options and the resource handler all come from the provider,
     * which must be a DefaultProvider. The cache is supplied separately by the caller.
     */
    public WhitelistAccessoryLookupTask(Provider provider, ServiceSender serviceSender, WhitelistCache whitelistCache) {
        this.responseLatch = new CountDownLatch(1);
        this.conversionHelper = new DTOConversionHelper();
        DefaultProvider defaultProvider = (DefaultProvider) provider;
        deviceInfo = defaultProvider.getPlatformToolkit().getDeviceInformation();
        this.whitelistCache = whitelistCache;
        this.serviceSender = serviceSender;
        this.providerOptions = defaultProvider.getProviderOptions();
        this.resourceHandler = defaultProvider.getResourceHandler();
    }

    public TwoValueHolder<Set<WhitelistAccessory>, MposError> loadWhitelistedAccessories() throws InterruptedException {

        // The cache value is cast unchecked. The cast works only because every put in this
        // document stores the raw list of reader DTOs under the merchant identifier.
        List<BackendWhiteListReaderDTO> cached = (List<BackendWhiteListReaderDTO>) whitelistCache.get(providerOptions.getMerchantIdentifier());
        Log.d("LookupWhitelistedAccTask", "cache has file="+(cached != null));
        // A cache hit returns at once and leaves the processing options unchanged; only the
        // network path refreshes them.
        if (cached != null) {
            Set<WhitelistAccessory> whitelistedAccessories
                    = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(cached);
            return new TwoValueHolder<>(whitelistedAccessories, null);
        } else {
            Log.d("LookupWhitelistedAccTask", "asking the cloud.");
            new LoadWhitelistAccessoriesRequest(deviceInfo, serviceSender, new ServiceCallback<BackendWhitelistedAccessoriesServiceResponseDTO>() {
                @Override
                public void onSuccess(ServiceRequest serviceRequest, BackendWhitelistedAccessoriesServiceResponseDTO response) {
                    // Cache the whitelisted readers
                    whitelistCache.put(providerOptions.getMerchantIdentifier(),response.getData().getWhitelistReaders());
                    // Processing options from this response are installed on the resource handler
                    // before the result is published. They are therefore in place by the time the
                    // waiting thread resumes.
                    ProcessingOptionsContainer processingOptions = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(response.getData().getProcessingOptions());
                    resourceHandler.setProcessingOptionsContainer(processingOptions);
                    Set<WhitelistAccessory> whitelistedAccessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(response.getData().getWhitelistReaders());
                    result = new TwoValueHolder<>(whitelistedAccessories, null);
                    responseLatch.countDown();
                }

                @Override
                public void onFailure(ServiceRequest serviceRequest, MposError error) {
                    // On failure the accessory set is null and only the error is filled in.
                    result = new TwoValueHolder<>(null, error);
                    responseLatch.countDown();
                }
            }, providerOptions.getProviderMode(), providerOptions).execute();

            // Blocks the calling thread until one of the callbacks has run. An interrupt ends the
            // wait with InterruptedException, which propagates to the caller.
            responseLatch.await();
            return result;
        }
    }

    @Override
    public Object call() throws InterruptedException {
        return loadWhitelistedAccessories();
    }
}
