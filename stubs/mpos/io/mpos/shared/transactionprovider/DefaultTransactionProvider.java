// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.transactionprovider;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.core.cardpresent.offline.OfflineTransactionModule;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.platform.PlatformToolkit;
import io.mpos.process.tracking.CardProcessTracker;
import io.mpos.process.tracking.PrintingProcessTracker;
import io.mpos.process.tracking.TransactionProcessFactory;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.DefaultTransactionModule;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessListener;
import io.mpos.transactionprovider.ReadCardProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionModule;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactionprovider.offline.OfflineModule;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.Locale;

/**
 * The transaction provider over the stand-in DefaultProvider. Processes are started online and
 * come from the slice's TransactionProcessFactory; only one card process runs at a time.
 */
public class DefaultTransactionProvider implements TransactionProvider {

    private static final String TAG = "DefaultTransactionProvider";

    private final DefaultProvider mProvider;
    private final ProcessTracker mProcessTracker = new ProcessTracker();
    private final TransactionProcessFactory mProcessFactory;
    private final TransactionModule mTransactionModule;
    private final OfflineModule mOfflineModule;

    public DefaultTransactionProvider(PlatformToolkit platformToolkit, ProviderOptions providerOptions) {
        mProvider = new DefaultProvider(platformToolkit, providerOptions);
        mProcessFactory = new TransactionProcessFactory(mProvider, mProvider.getAccessoryModule(), mProcessTracker);
        mTransactionModule = new DefaultTransactionModule(mProvider, mProcessTracker);
        mOfflineModule = new OfflineTransactionModule(mProvider, mProcessTracker, mProcessFactory);
    }

    @Override
    public void setMerchantCredentials(String merchantIdentifier, String secretToken) {
        mProvider.getProviderOptions().setMerchantCredentials(merchantIdentifier, secretToken);
    }

    @Override
    public String getMerchantIdentifier() {
        return mProvider.getProviderOptions().getMerchantIdentifier();
    }

    @Override
    public AccessoryModule getAccessoryModule() {
        return mProvider.getAccessoryModule();
    }

    @Override
    public TransactionModule getTransactionModule() {
        return mTransactionModule;
    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return mProvider.getLocalizationToolbox();
    }

    @Override
    public void setLocale(Locale locale) {
        mProvider.getLocalizationToolbox().setLocale(locale);
        AbstractProvider.sLocale = locale;
    }

    @Override
    public OfflineModule getOfflineModule() {
        return mOfflineModule;
    }

    @Override
    public void synchronizeConfiguration(SynchronizeConfigurationProcessListener listener) {
        mProvider.synchronizeConfiguration(listener);
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener listener) {
        return startTransaction(transactionParameters, accessoryParameters, null, listener);
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessWithRegistrationListener listener) {
        ParameterValidator.checkNull(Arrays.asList(new Object[]{transactionParameters, accessoryParameters, listener}), Arrays.asList(new String[]{"transactionParameters", "accessoryParameters", "listener"}));
        checkNoCardProcess();
        mProvider.setTransactionMode(TransactionMode.ONLINE);
        return start(mProcessFactory.createProcess(transactionParameters, accessoryParameters, processParameters, listener));
    }

    @Override
    public TransactionProcess startTransaction(String sessionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessListener listener) {
        return startTransaction(sessionIdentifier, accessoryParameters, null, listener);
    }

    @Override
    public TransactionProcess startTransaction(String sessionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        ParameterValidator.checkNull(Arrays.asList(new Object[]{sessionIdentifier, accessoryParameters, listener}), Arrays.asList(new String[]{"sessionIdentifier", "accessoryParameters", "listener"}));
        checkNoCardProcess();
        mProvider.setTransactionMode(TransactionMode.ONLINE);
        return start(mProcessFactory.createProcess(sessionIdentifier, accessoryParameters, processParameters, listener));
    }

    @Override
    public TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        ParameterValidator.checkNull(Arrays.asList(new Object[]{transactionParameters, listener}), Arrays.asList(new String[]{"transactionParameters", "listener"}));
        mProvider.setTransactionMode(TransactionMode.ONLINE);
        return start(mProcessFactory.createProcess(transactionParameters, listener));
    }

    /**
     * The stand-in card reader reads cards only within a transaction: the process fails at once.
     */
    @Override
    public CardProcess readCard(AccessoryParameters accessoryParameters, ReadCardProcessListener listener) {
        CardProcess process = new CardProcess() {
        };
        CardProcessTracker tracker = new CardProcessTracker(TAG, process, listener, mProvider.getPlatformToolkit().getEventDispatcher());
        tracker.fail(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "The card reader stand-in reads cards only within a transaction"));
        tracker.complete();
        return process;
    }

    /**
     * The stand-in card reader has no printer: the process fails at once.
     */
    @Override
    public PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, PrintingProcessListener listener) {
        PrintingProcess process = new PrintingProcess() {
        };
        PrintingProcessTracker tracker = new PrintingProcessTracker(TAG, process, mProvider.getPlatformToolkit().getEventDispatcher(), listener);
        tracker.fail(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "The card reader stand-in has no printer"));
        tracker.complete();
        return process;
    }

    private void checkNoCardProcess() {
        if (mProcessTracker.isCardProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is already ongoing!");
        }
    }

    private static TransactionProcess start(StartableTransactionProcess process) {
        process.start();
        return process;
    }
}
