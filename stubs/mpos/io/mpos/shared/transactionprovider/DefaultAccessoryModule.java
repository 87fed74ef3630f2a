// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.transactionprovider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.MockConfiguration;
import io.mpos.mockconfig.DefaultMockConfiguration;
import io.mpos.process.tracking.DetailsMapper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.transactionprovider.AccessoryUpdateListener;

import io.mpos.core.util.DisplayTextJoiner;

/**
 * Connects, updates and disconnects the card reader. The reader is simulated: each process runs
 * on a thread of its own, takes the configured delays and ends as the current mock configuration
 * says (connection and update behaviour, and the whitelist the payment service sent).
 */
public class DefaultAccessoryModule implements AccessoryModule {

    private static final String TAG = "DefaultAccessoryModule";

    private final DefaultProvider mProvider;
    private volatile Accessory mConnectedAccessory;

    public DefaultAccessoryModule(DefaultProvider provider) {
        mProvider = provider;
    }

    /**
     * The reader connected last; null when none is.
     */
    public Accessory getConnectedAccessory() {
        return mConnectedAccessory;
    }

    public boolean isConnected(AccessoryParameters accessoryParameters) {
        Accessory accessory = mConnectedAccessory;
        return accessory != null
                && accessory.getConnectionState() == AccessoryConnectionState.CONNECTED
                && accessory.getAccessoryParameters().getAccessoryFamily() == accessoryParameters.getAccessoryFamily();
    }

    /**
     * A reader already connected for these parameters is reused.
     */
    public AccessoryProcess connectToAccessory(final AccessoryParameters accessoryParameters, final AccessoryConnectListener listener) {
        return new ReaderProcess(true, new ProcessListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                listener.onStatusChanged(process, accessory, details);
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                listener.onCompleted(process, accessory, details);
            }
        }) {
            @Override
            void run(MockConfiguration config) throws InterruptedException {
                if (isConnected(accessoryParameters)) {
                    complete(mConnectedAccessory);
                    return;
                }
                Accessory accessory = mProvider.getPlatformToolkit().createAccessory(accessoryParameters);
                status(accessory, AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
                Thread.sleep(config.getDelayShort());
                switch (config.getAccessoryConnectionBehavior()) {
                    case BUSY:
                        fail(accessory, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Mocked AccessoryConnectionBehavior.BUSY"));
                        break;
                    case NOT_FOUND:
                        status(accessory, AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_RETRYING);
                        Thread.sleep(config.getDelayLong());
                        fail(accessory, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Mocked AccessoryConnectionBehavior.NOT_FOUND"));
                        break;
                    default:
                        accessory.setConnectionState(AccessoryConnectionState.CONNECTED);
                        mConnectedAccessory = accessory;
                        complete(accessory);
                        break;
                }
            }
        }.start();
    }

    /**
     * Checks the reader against the whitelist, then for an update, and installs a required one.
     */
    public AccessoryProcess updateAccessory(final Accessory accessory, final AccessoryUpdateListener listener) {
        return new ReaderProcess(true, new ProcessListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                listener.onStatusChanged(process, accessory, details);
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                listener.onCompleted(process, accessory, details);
            }
        }) {
            @Override
            void run(MockConfiguration config) throws InterruptedException {
                status(accessory, AccessoryProcessDetailsStateDetails.CHECKING_FOR_UPDATE);
                Thread.sleep(config.getDelayShort());
                if (!mProvider.getResourceHandler().isWhitelisted(accessory)) {
                    fail(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Mocked WhitelistBehavior.EXCLUDE_CONNECTED"));
                    return;
                }
                switch (config.getUpdateBehavior()) {
                    case ERROR_DURING_CHECK_REQUIREMENTS:
                        fail(accessory, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Mocked AccessoryUpdateBehavior.ERROR_DURING_CHECK_REQUIREMENTS"));
                        break;
                    case UPDATE_AVAILABLE_AND_REQUIRED:
                        status(accessory, AccessoryProcessDetailsStateDetails.UPDATING_ACCESSORY);
                        Thread.sleep(config.getDelayLong());
                        complete(accessory);
                        break;
                    case ERROR_DURING_UPDATE:
                        status(accessory, AccessoryProcessDetailsStateDetails.UPDATING_ACCESSORY);
                        Thread.sleep(config.getDelayLong());
                        fail(accessory, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Mocked AccessoryUpdateBehavior.ERROR_DURING_UPDATE"));
                        break;
                    default:
                        complete(accessory);
                        break;
                }
            }
        }.start();
    }

    public AccessoryProcess disconnectFromAccessory(final Accessory accessory, final AccessoryDisconnectListener2 listener) {
        return new ReaderProcess(false, new ProcessListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                listener.onStatusChanged(process, accessory, details);
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                listener.onCompleted(process, accessory, details);
            }
        }) {
            @Override
            void run(MockConfiguration config) throws InterruptedException {
                status(accessory, AccessoryProcessDetailsStateDetails.DISCONNECTING_FROM_ACCESSORY);
                Thread.sleep(config.getDelayShort());
                accessory.setConnectionState(AccessoryConnectionState.DISCONNECTED);
                if (mConnectedAccessory == accessory) {
                    mConnectedAccessory = null;
                }
                complete(accessory);
            }
        }.start();
    }

    /**
     * The three listener types of the module's processes have the same calls.
     */
    private interface ProcessListener {

        void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details);

        void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details);
    }

    /**
     * One process on the reader. An accepted abort interrupts it, and it completes as ABORTED.
     */
    private abstract class ReaderProcess implements AccessoryProcess {

        private final boolean mAbortable;
        private final ProcessListener mListener;
        private Thread mThread;
        private volatile boolean mAbortRequested;
        private volatile boolean mCompleted;
        private volatile Accessory mAccessory;

        ReaderProcess(boolean abortable, ProcessListener listener) {
            mAbortable = abortable;
            mListener = listener;
        }

        abstract void run(MockConfiguration config) throws InterruptedException;

        ReaderProcess start() {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ReaderProcess.this.run(DefaultMockConfiguration.getCurrent());
                    } catch (InterruptedException e) {
                        Log.d(TAG, "accessory process aborted");
                        report(mAccessory, AccessoryProcessDetailsStateDetails.ABORTED, null, true);
                    }
                }
            }, "mpos-accessory");
            mThread.start();
            return this;
        }

        @Override
        public boolean canBeAborted() {
            return mAbortable && !mAbortRequested && !mCompleted;
        }

        @Override
        public boolean requestAbort() {
            if (!canBeAborted()) {
                return false;
            }
            mAbortRequested = true;
            mThread.interrupt();
            return true;
        }

        void status(Accessory accessory, AccessoryProcessDetailsStateDetails stateDetails) throws InterruptedException {
            if (mAbortRequested) {
                throw new InterruptedException();
            }
            mAccessory = accessory;
            report(accessory, stateDetails, null, false);
        }

        void complete(Accessory accessory) {
            report(accessory, AccessoryProcessDetailsStateDetails.COMPLETED, null, true);
        }

        void fail(Accessory accessory, MposError error) {
            report(accessory, AccessoryProcessDetailsStateDetails.FAILED, error, true);
        }

        private void report(Accessory accessory, AccessoryProcessDetailsStateDetails stateDetails, MposError error, boolean completed) {
            if (mCompleted) {
                return;
            }
            AccessoryProcessDetails details = new AccessoryProcessDetails(DetailsMapper.toAccessoryState(stateDetails), stateDetails,
                    DisplayTextJoiner.toLines(DetailsMapper.toAccessoryPrompt(stateDetails).getKey()), error);
            if (completed) {
                mCompleted = true;
                mListener.onCompleted(this, accessory, details);
            } else {
                mListener.onStatusChanged(this, accessory, details);
            }
        }
    }
}
