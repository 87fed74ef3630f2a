/*
 * Chooses and builds the transaction process for a request, passing the shared provider, accessory
 * module and process tracker to each new process. The first createProcess handles card-present
 * requests by parameter type, the second handles CAPTURE and REFUND without a card reader, and the
 * third starts a card-present process from a session identifier. A type a method does not accept
 * ends in an MposRuntimeException carrying PARAMETER_INVALID.
 */
package io.mpos.process.tracking;

import io.mpos.cardpresent.CaptureTransactionProcess;
import io.mpos.cardpresent.CardPresentTransactionProcess;
import io.mpos.cardpresent.RefundTransactionProcess;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.parameters.TransactionParameters;

public class TransactionProcessFactory {

    /**
     * These public fields are read at each creation, so replacing one affects only processes
     * created afterwards.
     */
    public Provider provider;
    public DefaultAccessoryModule accessoryModule;
    public ProcessTracker processTracker;


    public TransactionProcessFactory(Provider provider, DefaultAccessoryModule accessoryModule, ProcessTracker processTracker) {
        this.provider = provider;
        this.accessoryModule = accessoryModule;
        this.processTracker = processTracker;
    }

    public StartableTransactionProcess createProcess(TransactionParameters parameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        switch (parameters.getParametersType()) {

            case CHARGE:
                return createChargeTransactionProcess(parameters, accessoryParameters, processParameters, listener);
            case REFUND:
                // A refund that references an earlier transaction becomes a
                // RefundTransactionProcess, and the accessory and process parameters are not
                // passed on; a refund without a reference runs on the card reader exactly like a
                // charge.
                if (parameters.getReferencedTransactionIdentifier() != null) {
                    Log.w("TransactionProcessFactory", "Deprecated, accessory parameters are being ignored. Please use refund transaction parameters with the amendTransaction() method.");
                    return refundAmendedTransaction(parameters, processParameters, listener);
                }
                return createChargeTransactionProcess(parameters, accessoryParameters, processParameters, listener);

            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + parameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * The provider must be a ProviderWithServerSubsystem or the cast throws ClassCastException;
     * the last argument is the session identifier, null here because the process is built from
     * transaction parameters.
     */
    private StartableTransactionProcess createChargeTransactionProcess(TransactionParameters parameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        return new CardPresentTransactionProcess((ProviderWithServerSubsystem) provider, accessoryModule, processTracker, parameters, accessoryParameters, processParameters, listener, null);
    }
    private StartableTransactionProcess refundAmendedTransaction(TransactionParameters parameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        return new RefundTransactionProcess(provider, processTracker, parameters, listener);
    }
    /**
     * Neither type is given an accessory module or accessory parameters; CHARGE falls to the
     * default branch here and throws PARAMETER_INVALID.
     */
    public StartableTransactionProcess createProcess(TransactionParameters parameters, BasicTransactionProcessListener listener) {
        switch (parameters.getParametersType()) {
            case CAPTURE:
                return new CaptureTransactionProcess(provider, processTracker, parameters, listener);
            case REFUND:
                return new RefundTransactionProcess(provider, processTracker, parameters, listener);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + parameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Passes null transaction parameters and the session identifier instead, the reverse of
     * createChargeTransactionProcess, and the same cast rule on the provider applies.
     */
    public StartableTransactionProcess createProcess(String sessionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        return new CardPresentTransactionProcess((ProviderWithServerSubsystem) provider, accessoryModule, processTracker, null, accessoryParameters, processParameters, listener, sessionIdentifier);
    }

}
