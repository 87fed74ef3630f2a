/*
 * Handles backend queries about existing transactions: paged search by filter, lookup by
 * identifier, and emailing a customer receipt. Each method builds one request from the stored
 * device information, service sender and provider options, then executes it. The outcome is
 * relayed from an anonymous ServiceCallback to the caller's listener, with response DTOs turned
 * into Transaction objects by a per-instance DTOConversionHelper.
 */
package io.mpos.payworks.processing;

import io.mpos.core.processors.BaseTxQueryProcessor;
import io.mpos.core.processors.ServiceSender;
import io.mpos.core.processors.backend.services.ServiceCallback;
import io.mpos.core.processors.backend.services.ServiceRequest;
import io.mpos.core.processors.backend.services.query.LookupTransactionByIdRequest;
import io.mpos.core.processors.backend.services.query.QueryTransactionsRequest;
import io.mpos.core.processors.backend.services.query.SendReceiptRequest;
import io.mpos.core.processors.listeners.ReceiptListener;
import io.mpos.core.processors.listeners.TransactionListListener;
import io.mpos.core.processors.listeners.TransactionLookupListener;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;
import java.util.Locale;

public class BackendTxQueryProcessor extends BaseTxQueryProcessor {
    private ProviderOptions providerOptions;
    private ServiceSender serviceSender;
    private DTOConversionHelper conversionHelper;
    private DeviceInformation deviceInfo;

    /**
     * Only stores the collaborators. No request is sent until one of the query methods runs.
     */
    public BackendTxQueryProcessor(DeviceInformation deviceInformation, ServiceSender serviceSender, Provider provider,
                                    ProviderOptions providerOptions) {
        super(provider);

        this.providerOptions = providerOptions;
        this.serviceSender = serviceSender;
        this.conversionHelper = new DTOConversionHelper();
        this.deviceInfo = deviceInformation;

    }

    /**
     * pageIndex, pageSize and the filter go to the request unchanged. This method checks none of
     * them and requires a non-null listener, because both callbacks call it directly.
     */
    @Override
    public void queryTransactions(final FilterParameters filterParameters, final boolean includeAdditionalData, final int pageIndex,
                                  final int pageSize, Locale locale, final TransactionListListener listener) {
        Log.t("PayworksTxQueryProcessor", "queryTransactions");

        new QueryTransactionsRequest(deviceInfo, serviceSender, locale, providerOptions.getProviderMode(), providerOptions, filterParameters,
                includeAdditionalData, pageIndex, pageSize, new ServiceCallback<BackendTransactionListResponseDTO>() {
            @Override
            public void onSuccess(ServiceRequest serviceRequest, BackendTransactionListResponseDTO transactions) {
                // The list is built from the page data plus the embedded resources that the
                // converter uses alongside it.
                List<Transaction> transactionList = conversionHelper.createTransactionListFromBackendTransactionListDTO(
                        transactions.getData(), transactions.getEmbedded());

                // Success and failure both echo all four query arguments. The listener can
                // therefore tell which filter and page a result or error belongs to.
                listener.success(filterParameters, includeAdditionalData, pageIndex, pageSize, transactionList);
            }

            @Override
            public void onFailure(ServiceRequest serviceRequest, MposError error) {
                listener.failure(filterParameters, includeAdditionalData, pageIndex, pageSize, error);
            }
        }).execute();
    }

    /**
     * The email address and locale are forwarded to the request as given.
     */
    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier, final String email, final Locale locale, final ReceiptListener listener) {
        Log.t("PayworksTxQueryProcessor", "sendCustomerReceiptForTransaction");
        new SendReceiptRequest(deviceInfo, serviceSender, providerOptions.getProviderMode(), providerOptions, transactionIdentifier, email, locale,
                new ServiceCallback<BackendDataStatusResponseDTO>() {
            @Override
            public void onSuccess(ServiceRequest serviceRequest, BackendDataStatusResponseDTO receiptStatus) {
                // The status DTO in the response is not read. A successful reply reports only the
                // transaction identifier.
                listener.success(transactionIdentifier);
            }

            @Override
            public void onFailure(ServiceRequest serviceRequest, MposError reason) {
                listener.failure(transactionIdentifier, reason);
            }
        }).execute();
    }

    @Override
    public void lookupTransaction(final String identifier, final Locale locale, final TransactionLookupListener listener) {
        Log.t("PayworksTxQueryProcessor", "lookupTransaction");
        new LookupTransactionByIdRequest(deviceInfo, serviceSender, locale, providerOptions.getProviderMode(),
                providerOptions, identifier, new ServiceCallback<BackendTransactionInBodyServicesResponseDTO>() {
            @Override
            public void onSuccess(ServiceRequest serviceRequest, BackendTransactionInBodyServicesResponseDTO transactionInBodyServicesResponseDTO) {
                Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(
                        transactionInBodyServicesResponseDTO.getData(), transactionInBodyServicesResponseDTO.getEmbedded());
                // This lookup produces no access token, so the third listener argument is null.
                // lookupTransactionWithSessionIdentifier fills that argument with a token.
                listener.success(identifier, transaction, null);
            }

            @Override
            public void onFailure(ServiceRequest serviceRequest, MposError error) {
                listener.failure(identifier, error);
            }
        }).execute();
    }
}
