/*
 * Connects the processor operations inherited from BaseMockProvider to backend service requests.
 * Each supported operation builds one request object from the shared device information, service
 * sender and provider mode or options, attaches an anonymous ServiceCallback, and calls execute().
 * Results therefore reach the caller through its listener rather than as return values. Callbacks
 * turn response DTOs into Transaction objects through one DTOConversionHelper. Register and
 * session lookup also change shared state: they store the returned reader whitelist in the
 * WhitelistCache under the merchant identifier and push the whitelist and processing options into
 * the provider's resource handler, where WhitelistAccessoryLookupTask later reads the cache.
 */
package io.mpos.payworks.processing;

import io.mpos.core.processing.ProcessingOptionsContainer;
import io.mpos.core.processors.BaseMockProvider;
import io.mpos.core.processors.ServiceSender;
import io.mpos.core.processors.backend.services.ServiceCallback;
import io.mpos.core.processors.backend.services.ServiceRequest;
import io.mpos.core.processors.backend.services.transactions.CaptureTransactionRequest;
import io.mpos.core.processors.backend.services.transactions.ExecuteInternalTransactionRequest;
import io.mpos.core.processors.backend.services.transactions.ExecuteTransactionRequest;
import io.mpos.core.processors.backend.services.transactions.FinalizeTransactionRequest;
import io.mpos.core.processors.backend.services.transactions.LookupTransactionRequest;
import io.mpos.core.processors.backend.services.transactions.RefundTransactionRequest;
import io.mpos.core.processors.backend.services.transactions.RegisterTransactionRequest;
import io.mpos.core.processors.backend.services.transactions.SendMetricsRequest;
import io.mpos.core.processors.backend.services.transactions.VoidTransactionRequest;
import io.mpos.core.processors.listeners.ExecuteTransactionListener;
import io.mpos.core.processors.listeners.FinalizeTransactionListener;
import io.mpos.core.processors.listeners.RefundTransactionListener;
import io.mpos.core.processors.listeners.RegisterTransactionListener;
import io.mpos.core.processors.listeners.SubmitTransactionsListener;
import io.mpos.core.processors.listeners.SynchronizeConfigurationListener;
import io.mpos.core.processors.listeners.TransactionExecuteListener;
import io.mpos.core.processors.listeners.TransactionLookupListener;
import io.mpos.core.processors.listeners.VoidTransactionListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;
import java.util.Set;

public class BackendTransactionProcessor extends BaseMockProvider {
    /**
     * Log tag passed to every Log.t call in this class.
     */
    private final String tag = "PayworksTransactionProcessor";
    private Profiler profiler = Profiler.getInstance();
    private ProviderOptions providerOptions;
    private DTOConversionHelper conversionHelper;
    private ServiceSender serviceSender;
    private final DeviceInformation deviceInfo;
    /**
     * Taken once from the provider's resource handler in the constructor. registerTransaction and
     * lookupTransactionWithSessionIdentifier write the raw list of whitelist reader DTOs into it,
     * keyed by merchant identifier.
     */
    private WhitelistCache whitelistCache;

    /**
     * The provider must be a DefaultProvider, because the constructor and several methods cast it.
     * A different Provider type fails with ClassCastException during construction. The conversion
     * helper is created here, and all callbacks of this instance share it.
     */
    public BackendTransactionProcessor(DeviceInformation deviceInformation, ServiceSender serviceSender, Provider provider,
                                        ProviderOptions providerOptions) {
        super(provider);
        this.providerOptions = providerOptions;
        this.conversionHelper = new DTOConversionHelper();
        this.serviceSender = serviceSender;
        this.deviceInfo = deviceInformation;
        this.whitelistCache = ((DefaultProvider)this.provider).getResourceHandler().getWhitelistCache();
    }

    @Override
    public void submitTransactions(SubmitTransactionsListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void synchronizeConfiguration(final SynchronizeConfigurationListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    /**
     * The listener is optional here, unlike in the transaction methods: both callback branches
     * check it for null. Success reports null because the listener's result type is Void.
     */
    @Override
    public void sendMetrics(final GenericOperationSuccessFailureListener<BaseMockProvider, Void> listener) {
        Log.t(tag, "sendMetrics");
        new SendMetricsRequest(deviceInfo, serviceSender, providerOptions.getProviderMode(), providerOptions,
                new ServiceCallback() {
                    @Override
                    public void onSuccess(ServiceRequest serviceRequest, Object result) {
                        if (listener != null) {
                            listener.onOperationSuccess(BackendTransactionProcessor.this, null);
                        }
                    }

                    @Override
                    public void onFailure(ServiceRequest serviceRequest, MposError error) {
                        if (listener != null) {
                            listener.onOperationFailure(BackendTransactionProcessor.this, error);
                        }
                    }
                }).execute();
    }

    /**
     * Resolves the whitelist entry for the transaction's accessory before any network call. The
     * transaction must be a DefaultTransaction, and the listener must be non-null, because both
     * are used without checks.
     */
    @Override
    public void executeTransactionRouteExternal(final Transaction transaction, final TransactionExecuteListener listener) {
        Log.t(tag, "executeTransactionRouteExternal");
        WhitelistAccessory whitelistedAccessory;
        // If the accessory cannot be resolved, the MposRuntimeException is turned into a listener
        // failure carrying the exception's MposError, and the method returns early. In that case
        // no request is sent.
        try {
            whitelistedAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(
                    ((DefaultTransaction) transaction).getAccessory()
            );
        } catch (MposRuntimeException e) {
            listener.failure(transaction, e.getError());
            return;
        }

        new ExecuteTransactionRequest(deviceInfo, serviceSender, providerOptions.getProviderMode(), whitelistedAccessory,
                new ServiceCallback<BackendExecuteTransactionResponseDTO>() {
                    @Override
                    public void onFailure(ServiceRequest request, MposError error) {
                        // Failure hands back the original transaction object that the caller
                        // passed in.
                        listener.failure(transaction, error);
                    }

                    @Override
                    public void onSuccess(ServiceRequest request, BackendExecuteTransactionResponseDTO transaction1) {
                        // Success hands the listener a new Transaction built from the response
                        // data, not the caller's object. This local name shadows the outer
                        // transaction parameter.
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(transaction1.getData());
                        listener.success(transaction);
                    }
                }, transaction).execute();
    }

    /**
     * Follows the same request, convert and notify sequence as the external route, with three
     * differences: it forwards the caller's Locale and the full provider options, and it does no
     * accessory lookup. The response wraps the transaction under data, with related resources in
     * the embedded part, and both parts go to the converter.
     */
    @Override
    public void executeTransactionRouteInternal(final Transaction transaction, final Locale locale, final TransactionExecuteListener listener) {
        Log.t(tag, "executeTransactionRouteInternal");

        new ExecuteInternalTransactionRequest(deviceInfo, serviceSender, locale, providerOptions.getProviderMode(), providerOptions,
                new ServiceCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onFailure(ServiceRequest request, MposError error) {
                        listener.failure(transaction, error);
                    }

                    @Override
                    public void onSuccess(ServiceRequest request, BackendTransactionServicesResponseDTO transaction) {
                        Transaction createdTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(
                                transaction.getData().getTransaction(), transaction.getEmbedded());
                        listener.success(createdTransaction);
                    }
                }, transaction).execute();
    }

    /**
     * Sends the transaction for finalization in the given Locale. Success yields a freshly
     * converted Transaction, while failure hands back the original one with the error.
     */
    @Override
    public void finalizeTransaction(final Transaction transaction, Locale locale, final FinalizeTransactionListener listener) {
        Log.t(tag, "finalizeTransaction");
        new FinalizeTransactionRequest(deviceInfo, serviceSender, locale, providerOptions.getProviderMode(),
                new ServiceCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onFailure(ServiceRequest request, MposError error) {
                        listener.failure(transaction, error);
                    }

                    @Override
                    public void onSuccess(ServiceRequest request, BackendTransactionServicesResponseDTO transaction) {
                        Transaction finalizedTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(
                                transaction.getData().getTransaction(), transaction.getEmbedded());
                        listener.success(finalizedTransaction);
                    }
                }, transaction).execute();
    }

    /**
     * Identical in shape to finalizeTransaction apart from the request type, so the listener sees
     * the same two outcomes.
     */
    @Override
    public void voidTransaction(final Transaction transaction, Locale locale, final VoidTransactionListener listener) {
        Log.t(tag, "voidTransaction");
        new VoidTransactionRequest(deviceInfo, serviceSender, locale, providerOptions.getProviderMode(),
                new ServiceCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onFailure(ServiceRequest request, MposError error) {
                        listener.failure(transaction, error);
                    }

                    @Override
                    public void onSuccess(ServiceRequest request, BackendTransactionServicesResponseDTO transaction) {
                        Transaction voidedTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(
                                transaction.getData().getTransaction(), transaction.getEmbedded());
                        listener.success(voidedTransaction);
                    }
                }, transaction).execute();
    }

    /**
     * Registers a new transaction from its parameters. No Transaction exists yet, so failure
     * carries only the error. Success returns the backend's transaction together with an access
     * token read from the embedded part of the response.
     */
    @Override
    public void registerTransaction(TransactionParameters transactionParameters, final RegisterTransactionListener listener) {
        new RegisterTransactionRequest(deviceInfo, serviceSender, providerOptions.getProviderMode(), providerOptions, transactionParameters,
            new ServiceCallback<BackendTransactionServicesResponseDTO>() {
                @Override
                public void onSuccess(ServiceRequest serviceRequest, BackendTransactionServicesResponseDTO transaction) {
                    // Cache the whitelisted readers and update the provider's resources
                    Set<WhitelistAccessory> backendWhitelistedAccessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(
                            transaction.getData().getWhiteListReaders());
                    // The raw reader DTO list is cached, not the converted set.
                    // WhitelistAccessoryLookupTask casts the cached value back to a List of
                    // BackendWhiteListReaderDTO, so any change to what is stored here must match
                    // that cast.
                    whitelistCache.put(providerOptions.getMerchantIdentifier(), transaction.getData().getWhiteListReaders());
                    ((DefaultProvider) provider).getResourceHandler().updateWhitelist(backendWhitelistedAccessories);
                    // The processing options in this response are installed on the provider's
                    // resource handler, next to the whitelist updated just above.
                    ProcessingOptionsContainer processingOptions = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(
                            transaction.getData().getProcessingOptions());
                    ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptions);
                    // The transaction is built from the whole data DTO rather than from
                    // data.getTransaction(), unlike the execute, finalize and void paths.
                    Transaction transaction1 = conversionHelper.createTransactionFromBackendTransactionResponseDataDTO(transaction.getData());
                    String accessToken = conversionHelper.createAccessTokenFromResponseEmbeddedDTO(transaction.getEmbedded());
                    listener.success(transaction1, accessToken);
                }

                @Override
                public void onFailure(ServiceRequest serviceRequest, MposError error) {
                    listener.failure(error);
                }
            }).execute();
    }

    /**
     * Capture and both refund variants use the InBody response DTO, whose data is the transaction
     * itself. That is why getData() goes straight to the converter without the getTransaction()
     * unwrapping.
     */
    @Override
    public void captureTransaction(TransactionParameters transactionParameters, Locale locale, final ExecuteTransactionListener listener) {
        Log.t(tag, "captureTransaction");
        new CaptureTransactionRequest(deviceInfo, serviceSender, locale, providerOptions.getProviderMode(), providerOptions,
                transactionParameters, new ServiceCallback<BackendTransactionInBodyServicesResponseDTO>() {
            @Override
            public void onSuccess(ServiceRequest serviceRequest, BackendTransactionInBodyServicesResponseDTO transaction) {
                Transaction capturedTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(transaction.getData(),
                        transaction.getEmbedded());
                listener.success(capturedTransaction);
            }

            @Override
            public void onFailure(ServiceRequest serviceRequest, MposError error) {
                // There is no transaction to echo here, so the caller gets only the error.
                listener.failure(error);
            }
        }).execute();
    }

    /**
     * Differs from refundTransactionV21 only in the version string passed to
     * RefundTransactionRequest, which is "v2" here. The callback handling is identical.
     */
    @Override
    public void refundTransactionV2(final TransactionParameters transactionParameters, Locale locale, final RefundTransactionListener listener) {
        Log.t(tag, "refundTransactionV2");
        new RefundTransactionRequest(deviceInfo, serviceSender, locale, providerOptions.getProviderMode(), providerOptions, "v2",
                transactionParameters, new ServiceCallback<BackendTransactionInBodyServicesResponseDTO>() {
            @Override
            public void onSuccess(ServiceRequest serviceRequest, BackendTransactionInBodyServicesResponseDTO transaction) {
                Transaction refundedTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(transaction.getData(),
                        transaction.getEmbedded());
                listener.success(refundedTransaction);
            }

            @Override
            public void onFailure(ServiceRequest serviceRequest, MposError error) {
                listener.failure(error);
            }
        }).execute();
    }

    /**
     * Repeats registerTransaction's updates to the whitelist cache, the resource handler whitelist
     * and the processing options. It echoes the session identifier back to the listener in both
     * outcomes.
     */
    @Override
    public void lookupTransactionWithSessionIdentifier(final String sessionIdentifier, final TransactionLookupListener listener) {
        Log.t(tag, "lookupTransactionWithSessionIdentifier");
        new LookupTransactionRequest(deviceInfo, serviceSender, providerOptions, sessionIdentifier, new ServiceCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ServiceRequest serviceRequest, BackendTransactionServicesResponseDTO response) {
                        // Cache the whitelisted readers and update the provider's resources
                        whitelistCache.put(providerOptions.getMerchantIdentifier(), response.getData().getWhiteListReaders());
                        // The same raw DTO list that was just cached is converted for the resource
                        // handler. The cache and the handler therefore hold the same readers in
                        // two forms.
                        Set<WhitelistAccessory> whitelist = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(
                                response.getData().getWhiteListReaders());
                        ((DefaultProvider) provider).getResourceHandler().updateWhitelist(whitelist);
                        ProcessingOptionsContainer processingOptions = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(
                                response.getData().getProcessingOptions());
                        ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptions);
                        // As in registerTransaction, the transaction comes from the whole data
                        // DTO, and the access token comes from the embedded part.
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionResponseDataDTO(response.getData());
                        String accessToken = conversionHelper.createAccessTokenFromResponseEmbeddedDTO(response.getEmbedded());
                        listener.success(sessionIdentifier, transaction, accessToken);
                    }

                    @Override
                    public void onFailure(ServiceRequest serviceRequest, MposError error) {
                        listener.failure(sessionIdentifier, error);
                    }
                })
        .execute();
    }

    /**
     * Same as refundTransactionV2, except that "v2.1" is passed as the version.
     */
    @Override
    public void refundTransactionV21(final TransactionParameters transactionParameters, Locale locale, final RefundTransactionListener listener) {
        Log.t(tag, "refundTransactionV21");
        new RefundTransactionRequest(deviceInfo, serviceSender, locale, providerOptions.getProviderMode(),
                providerOptions, "v2.1", transactionParameters, new ServiceCallback<BackendTransactionInBodyServicesResponseDTO>() {
            @Override
            public void onSuccess(ServiceRequest serviceRequest, BackendTransactionInBodyServicesResponseDTO transaction) {
                Transaction refundedTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(transaction.getData(),
                        transaction.getEmbedded());
                listener.success(refundedTransaction);
            }

            @Override
            public void onFailure(ServiceRequest serviceRequest, MposError error) {
                listener.failure(error);
            }
        }).execute();
    }
}
