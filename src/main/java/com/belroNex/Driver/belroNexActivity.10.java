package com.belroNex.Driver;
import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belroNex.API.API;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Constants;
import com.belroNex.API.Entities.Area;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.IAPIListener;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.Accessibility.AudioPrompt;
import com.belroNex.Accessibility.TextToSpeech.ITextToSpeech;
import com.belroNex.Accessibility.TextToSpeech.TextToSpeechManager;
import com.belroNex.CardReader.Bluetooth.ConfigProvider;
import com.belroNex.CardReader.CardReader;
import com.belroNex.CardReader.CardReaderProvider;
import com.belroNex.CardReader.CardReaderService;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.AverageDistanceProvider;
import com.belroNex.Util.ComposedDistancePrivider;
import com.belroNex.Util.Devices.Connection.WeakConnectionServiceListener;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.IDistanceProvider;
import com.belroNex.Util.ImageDownloaderRunnable;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.obd.DistanceProvider;
import com.belroNex.Util.rooflight.ConnectionType;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.rooflight.RoofLight;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.Util.statusprovider.StatusProvider;
import com.belroNex.View.Data.DestionationUpdate;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.CardReaderView;
import com.belroNex.Views.MJMTransactionView;
import com.belroNex.Views.PrepaidProgramsView;
import com.belroNex.Views.belroNexBaseView;
import com.belroNex.Widgets.IKeyboardListener;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;
import com.belroNex.domain.payment.TransactionResult;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import wei.mark.standout.StandOutWindow;

/**
 * Base activity shared by driver screens. It owns the rooflight, status provider, distance
 * provider, card reader and keyboard listeners, and holds Bluetooth permission handling.
 */
@RuntimePermissions
public abstract class belroNexActivity extends FragmentActivity implements IActivityListener, Thread.UncaughtExceptionHandler, PickListAlertDialogFragment.OnItemClickedListener, IStatusProviderListener, IRooflightListener, IDeviceSelectorViewProvider, ICardReaderConfigProvider {

    private AudioPrompt mAudioPrompt;

    private boolean mOfflineWaiting = false;

    private RoofLight mRoofLight;

    private StatusProvider mStatusProvider;

    private IDistanceProvider mDistanceProvider = null;

    private ITextToSpeech mTextToSpeechManager;

    private int mLastCanceledBookingId;

    private void hire(final boolean notHired, final boolean test, final ResponseRunnable<Driver> responseRunnable) {
        // Any PIM state is cleared before a new street hire starts.
        if (PIMManager.getInstance() != null) {
            PIMManager.getInstance().clear();
        }
        // When the pushed config requires a street job destination, the hire waits for the driver
        // to pick one. The zone id is 0 when no zone comes back.
        if (PushedConfig().getRequireStreetJobDestination()) {
            showDestionationUpdateView(false, new DestionationUpdate<belroNexActivity>(this) {
                @Override
                public void run(Zone zone, Area area, int i) {
                    ((belroNexActivity) mParent.get())
                            .hiredInternal(zone != null ? zone.getID() : 0, notHired, test, responseRunnable);
                }
            }, null, 2, true);
        } else {
            hiredInternal(0, notHired, test, responseRunnable);
        }
    }

    private void hiredInternal(int zoneId, boolean notHired, boolean test, ResponseRunnable<Driver> runnable) {
        // With no API there is no request, and the callback never runs.
        if (API() != null) {
            API().streetJob(false, zoneId, 0, 0, 0, false, R.string.loader_default_title, runnable);
        }
    }

    /**
     * The AudioPrompt is created lazily, once per activity.
     */
    public AudioPrompt AudioPrompt() {
        if (mAudioPrompt == null) {
            mAudioPrompt = new AudioPrompt(this);
        }
        return mAudioPrompt;
    }

    public boolean isAudioPromptEnabled() {
        return AudioPrompt().isEnabled();
    }

    public void toggleAudioPropmting() {
        AudioPrompt().toggle();
    }

    public ITextToSpeech getTextToSpeech() {
        // The manager is fetched with the application context and initialised for the UK locale
        // once, on first use.
        if (mTextToSpeechManager == null) {
            mTextToSpeechManager = TextToSpeechManager.getManager(getApplicationContext());
            mTextToSpeechManager.initialize(Locale.UK);
        }
        return mTextToSpeechManager;
    }

    private ArrayList<IKeyboardListener> mKeyboardListeners;
    private boolean mKeyboardListenersAttached;

    public void checkBluetoothPermisions(Runnable runnable) {
        // The generated dispatcher runs checkBluetoothPermisionsInternal only once both
        // permissions are granted. Otherwise it routes to the rationale, denied or never-ask
        // handlers below.
        belroNexActivityPermissionsDispatcher.checkBluetoothPermisionsInternalWithPermissionCheck(this, runnable);
    }

    @Override
    public boolean isBLESupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @NeedsPermission({Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public void checkBluetoothPermisionsInternal(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    @OnShowRationale({Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    void showRationaleForBluetooth(final PermissionRequest request) {
        // The dialog cannot be dismissed, so the driver must choose. Allow re-requests the
        // permissions, and Deny cancels the request, which leads to the denied handler.
        new belroNexAlertDialog(this)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.permission_error_title)
                .setMessage(R.string.permission_bluetooth_rationale)
                .setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        PermissionRequest req = (PermissionRequest) mData;
                        req.proceed();
                    }
                })
                .setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        PermissionRequest req = (PermissionRequest) mData;
                        req.cancel();
                    }
                })
                .show();
    }

    @OnPermissionDenied({Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    void showDeniedForBluetooth() {
        // The toast is posted to the UI thread. The runnable holds the activity weakly.
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_bluetooth_denied, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @OnNeverAskAgain({Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    void showNeverAskForBluetooth() {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_bluetooth_neverask, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClicked(Integer option, String requestId) {
    }

    public RoofLight getRooflight() {
        return mRoofLight;
    }

    public void clearRooflight() {
        // The stored rooflight preference is cleared before the old instance stops.
        // ensureRooflight then sees the cleared setting.
        belroNexDriverPreference.getInstance().setRooflight(null);
        if (mRoofLight != null) {
            mRoofLight.stop();
            mRoofLight = null;
        }
        ensureRooflight();
    }

    public void ensureRooflight() {
        // This replaces whatever mRoofLight held. The new instance gets this activity as a
        // listener and is started only when one is returned.
        mRoofLight = RoofLight.getRoofLight(this, ConnectionType.Bluetooth);
        if (mRoofLight != null) {
            mRoofLight.addListener(this);
            mRoofLight.start();
        }
    }

    public StatusProvider getStatusProvider() {
        return mStatusProvider;
    }

    public void clearStatusProvider() {
        // The preference is cleared first, so ensureStatusProvider looks up the provider against
        // the cleared setting.
        belroNexDriverPreference.getInstance().setStatusProvider(null);
        mStatusProvider = null;
        ensureStatusProvider();
    }

    public void ensureStatusProvider() {
        mStatusProvider = StatusProvider.getProvider(this, com.belroNex.Util.statusprovider.ConnectionType.Bluetooth);
        if (mStatusProvider != null) {
            mStatusProvider.addListener(this);
            mStatusProvider.addConnectionListener(new WeakConnectionServiceListener<belroNexActivity>(this) {
                @Override
                public void onConnecting() {

                }

                @Override
                public void onConnected() {
                    // These calls only switch status when it differs. A connection brings an
                    // offline driver online, and a disconnect takes an online driver offline as a
                    // short break. Repeated events do not repeat the request.
                    if (isOffline() && API() != null) {
                        API().online(0);
                    }
                }

                @Override
                public void onDisconnected() {
                    if (isOnline() && API() != null) {
                        API().offline(DriverStatusOfflineReason.ShortBreak, 0, 0, 0, true, 0, null);
                    }
                }
            });
            mStatusProvider.start();
        }
    }

    public void lightOn() {
    }

    public void lightOff() {

    }

    public IDistanceProvider getDistanceProvider() {
        // The provider is chosen once, from the pushed config at first use. Later config changes
        // do not replace it while this field is set. Values 1, 2, 3 and
        // DISTANCE_CALCULATOR_GPS_BACKUP pick the matching providers. Any other value falls back
        // to the GPS provider.
        if (mDistanceProvider == null) {
            int pref = PushedConfig.getInstance().getDistanceCalculator();

            if (pref == 1) {
                mDistanceProvider = new DistanceProvider(this);
            } else if (pref == 2) {
                mDistanceProvider = new AverageDistanceProvider(this);
            } else if (pref == 3) {
                mDistanceProvider = new ComposedDistancePrivider(this, true);
            } else if (pref == Constants.DISTANCE_CALCULATOR_GPS_BACKUP) {
                mDistanceProvider = new ComposedDistancePrivider(this, false);
            } else {
                mDistanceProvider = new com.belroNex.Util.gps.DistanceProvider(this);
            }
        }
        return mDistanceProvider;
    }

    public boolean isMoving() {
        IDistanceProvider provider = getDistanceProvider();

        // A null provider reports not moving.
        if (provider == null) {
            return false;
        }

        return provider.isMoving();
    }

    public boolean isOBDDistanceProvider() {
        // This must list the same values that getDistanceProvider maps to non-GPS providers. It
        // reads the config on every call, so it follows config changes that the cached provider
        // does not.
        int pref = PushedConfig.getInstance().getDistanceCalculator();

        return (pref == 1) ||
                (pref == 2) ||
                (pref == 3) ||
                (pref == Constants.DISTANCE_CALCULATOR_GPS_BACKUP);
    }

    public void addKeyboardListener(IKeyboardListener keyboardListener) {
        // The list is only created by attachKeyboardListeners, so this must not be called before
        // attaching.
        mKeyboardListeners.add(keyboardListener);
    }

    public void removeKeyboardListener(IKeyboardListener keyboardListener) {
        // Like adding, this needs attachKeyboardListeners to have run first, since the list is
        // null until then.
        mKeyboardListeners.remove(keyboardListener);
    }

    private void onShowKeyboard(int keyboardHeight) {
        // Before attachKeyboardListeners runs, the list is null and keyboard events are dropped.
        if (mKeyboardListeners != null) {
            for (IKeyboardListener listener : mKeyboardListeners) {
                listener.onShowKeyboard(keyboardHeight);
            }
        }
    }

    private void onHideKeyboard() {
        if (mKeyboardListeners != null) {
            for (IKeyboardListener listener : mKeyboardListeners) {
                listener.onHideKeyboard();
            }
        }
    }

    protected void attachKeyboardListeners() {
        // Attaching twice would register a second global layout listener. It would also replace
        // the list and drop every listener already added.
        if (mKeyboardListenersAttached) {
            return;
        }
        mKeyboardListeners = new ArrayList<IKeyboardListener>();

        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);

        mKeyboardListenersAttached = true;
    }

    public void showPrepaidProgramsView(final boolean fromBooking, final ObjectRunnable<Type> callback) {
        // The meter timer display is disabled before the prepaid programs view is shown.
        setDisableShowMeterTimer(true);
        setVisibleView(PrepaidProgramsView.class, true, new ObjectRunnable<PrepaidProgramsView>() {
            @Override
            public void run(PrepaidProgramsView object) {
                object.show(fromBooking, callback);
            }
        });

    }

    private boolean mTestMode;

    public void setTestMode(boolean testMode) {
        mTestMode = testMode;
    }

    public boolean isTestMode() {
        return mTestMode;
    }

    public void showMJMTransactionView(final String tripID, final int tripAmount, final int amount, final Type account, final boolean askSignature, final TransactionResult saved, final int requestID, final ObjectRunnable<TransactionResult[]> callback) {
        ObjectRunnable<MJMTransactionView> show = new ObjectRunnable<MJMTransactionView>() {
            public void run(MJMTransactionView mjmTransaction) {
                mjmTransaction.show(tripID, tripAmount, amount, account, askSignature, saved, requestID, callback);
            }
        };
        setVisibleView(MJMTransactionView.class, true, show);
    }

    /**
     * This does nothing when no ActiveBookingView has been created.
     */
    public void showPrepaid(boolean hired, boolean orgensisationPrepaid, boolean cardPresent) {
        ActiveBookingView active = ViewFactory.getInstance().getView(ActiveBookingView.class);

        if (active != null) {
            active.showPrepaid(hired, orgensisationPrepaid, cardPresent);
        }
    }

    public void setOfflineWaiting(boolean offlineWaiting) {
        mOfflineWaiting = offlineWaiting;
    }

    public boolean getOfflineWaiting() {
        return mOfflineWaiting;
    }

    // The cancelled booking id is only remembered for 15 seconds
    public void setLastCanceledBookingId(int id) {
        mLastCanceledBookingId = id;
        // Each call posts its own reset after 15000 ms. The runnable holds the activity weakly, so
        // a pending reset does not keep the activity alive. A value of 0 means no cancelled
        // booking is remembered.
        getWorkeHandler().postDelayed(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                mLastCanceledBookingId = 0;
            }
        }, 15000);
    }

    private int getConfigOrientation(int screenOrientation) {
        // Only landscape and reverse landscape map to landscape. Every other value, including
        // sensor and unspecified, is treated as portrait.
        int orientation;
        switch (screenOrientation) {
            case (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE):
            case (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE):
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            default:
                orientation = Configuration.ORIENTATION_PORTRAIT;
                break;
        }

        return orientation;
    }

    public void addLog(String log) {
    }

    protected void addLogInternal(String log) {
    }

    public void showCardReaderView(boolean edit) {
        setVisibleView(CardReaderView.class, new ObjectRunnable<CardReaderView>() {
            @Override
            public void run(CardReaderView object) {
                object.show(edit);
            }
        });
    }

    private CardReaderService mCardReader;

    public void getCardReader(final ObjectRunnable<CardReaderService> callback) {
        // The card reader service is fetched lazily from CardReaderProvider and kept until
        // setCardReader swaps the reader.
        if (mCardReader == null) {
            mCardReader = CardReaderProvider.get();
        }
        // With no service, or one already initialised, the callback runs at once, possibly with
        // null. Otherwise init receives the callback and is expected to call it when done.
        if (mCardReader == null || mCardReader.isInitialized()) {
            if (callback != null) {
                callback.run(mCardReader);
            }
        } else {
            mCardReader.init(getApplicationContext(), this, callback);
        }
    }

    public void setCardReader(CardReader cardReader) {
        CardReader current = CardReaderProvider.getCardReader();
        // This is a reference comparison. Only a different reader drops the cached service, so the
        // next getCardReader fetches and initialises it again.
        if (current != cardReader) {
            mCardReader = null;
            CardReaderProvider.set(cardReader);
        }
    }

    @Override
    public void getCardReaderConfig(final String selected, final com.belroNex.CardReader.ConnectionType connectionType, final ObjectRunnable<Map<String, String>> callback) {
        // Only Bluetooth readers have a config source here. Every other connection type gets a
        // null map.
        if (connectionType == com.belroNex.CardReader.ConnectionType.Bluetooth) {
            ConfigProvider configProvider = new ConfigProvider(this);

            configProvider.getCardReaderConfig(selected, callback);
        } else if (callback != null) {
            callback.run(null);
        }
    }

    public abstract Class<? extends StandOutWindow> getFloatingClass();

    /**
     * Holds the arguments of a booking details load. clear drops the view and callback references,
     * and finalize calls it too.
     */
    static class BookingDetailsLoader {

        ActiveBookingView view;
        boolean completed;
        ObjectRunnable<Boolean> runnable;
        boolean reload;

        public BookingDetailsLoader(ActiveBookingView view, boolean completed, boolean reload, ObjectRunnable<Boolean> runnable) {
            this.view = view;
            this.completed = completed;
            this.reload = reload;
            this.runnable = runnable;
        }

        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }

        public void clear() {
            view = null;
            runnable = null;
        }
    }

    /**
     * Parameters for showing the booking form. clear drops only the booking.
     */
    public static class ShowBookingForm {
        public Booking booking;
        public boolean sameBooking;
        public boolean completed;
        public boolean reload;

        public ShowBookingForm(Booking booking, boolean sameBooking, boolean reload, boolean completed) {
            this.booking = booking;
            this.sameBooking = sameBooking;
            this.reload = reload;
            this.completed = completed;
        }

        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }

        public void clear() {
            booking = null;
        }
    }

    /**
     * Parameters for a pending view change: target type, popup flags, callbacks and transition
     * choice.
     */
    static class ShowView<T extends belroNexBaseView> {
        Class<T> viewType;
        boolean popup;
        boolean fromPopup;
        ObjectRunnable<T> showRunable;
        ObjectRunnable<T> runable;
        boolean switchTransition;

        public ShowView(Class<T> viewType, boolean popup, boolean fromPopup, ObjectRunnable<T> runnable, ObjectRunnable<T> showRunable, boolean switchTransition) {
            this.viewType = viewType;
            this.popup = popup;
            this.fromPopup = fromPopup;
            this.runable = runnable;
            this.showRunable = showRunable;
            this.switchTransition = switchTransition;
        }
    }

    /**
     * Records a move back from one view type to another, with a callback to run when it ends.
     */
    static class PreviousView<T extends belroNexBaseView, V extends belroNexBaseView> {
        Class<V> fromType;
        Class<T> toType;
        Runnable endCallback;

        public PreviousView(Class<T> toType, Class<V> fromType, Runnable endCallback) {
            this.toType = toType;
            this.fromType = fromType;
            this.endCallback = endCallback;
        }
    }


    /**
     * Like PreviousView, but with only the type being left.
     */
    static class PreviousView2<V extends belroNexBaseView> {
        Class<V> fromType;
        Runnable endCallback;

        public PreviousView2(Class<V> fromType, Runnable endCallback) {
            this.fromType = fromType;
            this.endCallback = endCallback;
        }
    }

    /**
     * Only raw locations feed the accuracy figure. Filtered locations and availability changes
     * leave it untouched.
     */
    static class GPSAccuracy implements IGPSRunnable {
        private double mAccuracy = 0;

        @Override
        public void onAvailable() {

        }

        @Override
        public void onUnavailable() {

        }

        @Override
        public void rawLocationChanged(Location location) {
            if (location == null) {
                return;
            }

            // Running average of raw fix accuracy in metres, where each new reading carries half
            // the weight. It starts at 0, so the first reading is halved. For example, readings of
            // 10 then 20 give 5, then 12.5.
            mAccuracy = (mAccuracy + location.getAccuracy()) / 2;

        }

        @Override
        public void locationChanged(Location location) {

        }

        public double getAccuracy() {
            return mAccuracy;
        }

    }

    /**
     * Hands the downloaded splash bitmap to the activity first, then to the optional completion
     * callback.
     */
    static class SplashImageDownloaderRunnable extends ImageDownloaderRunnable {
        ObjectRunnable<Bitmap> mDownloadCompleted;
        WeakReference<belroNexActivity> mView;

        public SplashImageDownloaderRunnable(belroNexActivity activity, ObjectRunnable<Bitmap> downloadCompleted) {
            super(activity);
            mView = new WeakReference<belroNexActivity>(activity);
            mDownloadCompleted = downloadCompleted;
        }

        @Override
        public void ready(Bitmap result) {
            mView.get().imageDownloadRunnable(result);
            if (mDownloadCompleted != null) {
                mDownloadCompleted.run(result);
            }
        }

        /**
         * References are dropped when finalised. The activity is only ever held weakly.
         */
        @Override
        protected void finalize() throws Throwable {
            mDownloadCompleted = null;
            if (mView != null) {
                mView.clear();
            }
            mView = null;
            super.finalize();
        }
    }

    /**
     * Each of these runnables holds the activity through a WeakReference, so a posted task does
     * not keep it alive. finalize clears the reference.
     */
    static class ShowLoaderRunnable implements Runnable {
        private WeakReference<belroNexActivity> mActivity;

        public ShowLoaderRunnable(belroNexActivity activity) {
            mActivity = new WeakReference<belroNexActivity>(activity);
        }

        @Override
        public void run() {
            mActivity.get().showLoaderAction();
        }

        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }

        private void clear() {
            if (mActivity != null) {
                mActivity.clear();
            }
            mActivity = null;
        }
    }

    private static class LoaderRunnable implements Runnable {
        private WeakReference<belroNexActivity> mActivity;

        public LoaderRunnable(belroNexActivity activity) {
            mActivity = new WeakReference<belroNexActivity>(activity);
        }

        @Override
        public void run() {
            mActivity.get().hideLoader();
        }

        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }

        private void clear() {
            if (mActivity != null) {
                mActivity.clear();
            }
            mActivity = null;
        }
    }

    static class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            super.handleMessage(msg);
        }
    }

    private static class APIRunnable implements IAPIListener {
        private WeakReference<belroNexActivity> mActivity;

        public APIRunnable(belroNexActivity activity) {
            mActivity = new WeakReference<belroNexActivity>(activity);
        }

        @Override
        public void apiActionPerformed(APIResponse<?> response) {
            mActivity.get().apiActionPerformedResponse(response);
        }

        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }

        private void clear() {
            if (mActivity != null) {
                mActivity.clear();
            }
            mActivity = null;
        }
    }

    private static class DimRunnable implements Runnable {
        private WeakReference<belroNexActivity> mActivity;

        public DimRunnable(belroNexActivity activity) {
            mActivity = new WeakReference<belroNexActivity>(activity);
        }

        @Override
        public void run() {
            mActivity.get().startInternalAutoAdjustBrightness();
        }

        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }

        private void clear() {
            if (mActivity != null) {
                mActivity.clear();
            }
            mActivity = null;
        }
    }

    private static class OfferRunnable implements Runnable {
        private WeakReference<belroNexActivity> mActivity;

        public OfferRunnable(belroNexActivity activity) {
            mActivity = new WeakReference<belroNexActivity>(activity);
        }

        @Override
        public void run() {
            mActivity.get().noOfferNotification();
        }

        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }

        private void clear() {
            if (mActivity != null) {
                mActivity.clear();
            }
            mActivity = null;
        }
    }
}
