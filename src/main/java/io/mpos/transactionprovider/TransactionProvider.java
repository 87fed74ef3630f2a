package io.mpos.transactionprovider;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.annotation.Experimental;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactionprovider.offline.OfflineModule;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

/**
 * The provider for transactions.
 * Depending on your setup, you can use different kinds of {@link TransactionProcess}es.
 */
public interface TransactionProvider {

    /**
     * Sets the merchant credentials which will be used for creating a transaction.
     *
     * @param merchantIdentifier The merchant identifier.
     * @param secretToken The secret.
     */
    void setMerchantCredentials(String merchantIdentifier, String secretToken);

    /**
     * Returns the accessory module which handles all interaction with the payment accessory
     *
     * @return the accessory module
     */
    AccessoryModule getAccessoryModule();

    /**
     * Returns the transaction module which handles all interaction with transactions.
     * For starting an transaction refer to {@link #startTransaction(TransactionParameters, AccessoryParameters, TransactionProcessWithRegistrationListener)}
     *
     * @return the transaction module
     */
    TransactionModule getTransactionModule();

    /**
     * Returns the localization toolbox which allows you to access texts in different languages, check available locales and set the current locale
     *
     * @see {@link #setLocale(Locale)}
     * @return the localization toolbox
     */
    LocalizationToolbox getLocalizationToolbox();

    /**
     * Sets the locale. Messages, texts, everything will be returned in the given locale, if possible
     *
     * @see {@link LocalizationToolbox#getAvailableLocales()}
     * @param locale the {@link Locale}
     */
    void setLocale(Locale locale);

    /**
     * Returns the offline module. This API is experimental.
     *
     * @see {@link OfflineModule}
     * @return the offline module
     */
    @Experimental
    OfflineModule getOfflineModule();


    /**
     * Synchronizes the configuration; the result is reported to the given listener.
     *
     * @param listener the synchronization listener
     */
    @Experimental
    void synchronizeConfiguration(SynchronizeConfigurationProcessListener listener);

    /**
     * Starts a transaction process for completing a pre-authorized transaction.
     * The transaction result will be returned with the provided listener.
     *
     * @param preAuthorizationIdentifier the identifier of the pre-authorized transaction which will be completed
     * @param accessoryParameters        the accessory parameters
     * @param transactionProcessListener the process listener
     * @return the process object
     */
    TransactionProcess startTransaction(String preAuthorizationIdentifier, AccessoryParameters accessoryParameters, TransactionProcessListener transactionProcessListener);

    /**
     * Starts a transaction for the given transaction parameters.
     * The transaction result will be returned with the provided listener.
     *
     * @param transactionParameters       the transaction parameters
     * @param accessoryParameters         the accessory parameters
     * @param transactionProcessListener  the transaction process listener
     * @return the process object
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener transactionProcessListener);

    /**
     * Starts a transaction process for completing a pre-authorized transaction.
     * The transaction result will be returned with the provided listener.
     *
     * @param preAuthorizationIdentifier the ID of the pre-authorized transaction which will be completed
     * @param accessoryParameters        the accessory parameters
     * @param processParameters          the process parameters
     * @param transactionProcessListener the transaction process listener
     * @return the process object
     */
    TransactionProcess startTransaction(String preAuthorizationIdentifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener transactionProcessListener);

    /**
     * Starts a transaction for the given transaction parameters.
     * The transaction result will be returned with the provided listener.
     *
     * @param transactionParameters      the transaction parameters
     * @param accessoryParameters        the accessory parameters
     * @param processParameters          the process parameters
     * @param transactionProcessListener the transaction process listener
     * @return the process object
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessWithRegistrationListener transactionProcessListener);

    /**
     * Amends a transaction with the given transaction parameters.
     *
     * @param transactionParameters the transaction parameters
     * @param listener              the process listener
     * @return the process object
     */
    TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener);

    /**
     * Reads a card for retrieving the information from it without processing a transaction.
     * The card read result will be returned with the provided listener.
     *
     * @param accessoryParameters   the accessory parameters
     * @param cardProcessListener   the atomic process listener
     * @return the process object
     */
    CardProcess readCard(AccessoryParameters accessoryParameters, ReadCardProcessListener cardProcessListener);


    /**
     * Returns the identifier of the merchant.
     *
     * @return the merchant identifier
     */
    String getMerchantIdentifier();

    /**
     * Prints again a receipt for the payment with the passed {@link Transaction#getIdentifier()}
     * @param transactionIdentifier the transaction identifier
     * @param accessoryParameters   the accessory parameters
     * @param printingProcessListener    the atomic process listener
     * @return the process object
     */
    PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, final PrintingProcessListener printingProcessListener);

}
