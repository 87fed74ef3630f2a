package com.belroNex.Driver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belroNex.API.API;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.IAPIListener;
import com.belroNex.Accessibility.AudioPrompt;
import com.belroNex.Accessibility.TextToSpeech.ITextToSpeech;
import com.belroNex.CardReader.CardReaderService;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.DriverMC.R;
import com.belroNex.Meter.MeterConnectionNotifier;
import com.belroNex.Pubsub.sync.BookingChannel;
import com.belroNex.Util.AlertManager;
import com.belroNex.Util.Devices.DeviceSelector;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.IActivityRunnerListener;
import com.belroNex.Util.IDistanceProvider;
import com.belroNex.Util.ImageDownloader;
import com.belroNex.Util.LocaleManager;
import com.belroNex.Util.MapDownloader;
import com.belroNex.Util.PIM.PIMConnectionNotifier;
import com.belroNex.Util.ThemeManager;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.base.interactor.ActivityInteractor;
import com.belroNex.Util.print.Printer;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.rooflight.RoofLight;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.Util.statusprovider.StatusProvider;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.Views.DeviceDisconnectedView;
import com.belroNex.Views.LogNotificationView;
import com.belroNex.Views.PIMDeviceConnectionStatusView;
import com.belroNex.Views.SplashView;
import com.belroNex.Views.belroNexBaseView;
import com.belroNex.Widgets.IKeyboardListener;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;
import com.belroNex.domain.zone.ZoneAccuracy;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public abstract class belroNexActivity extends FragmentActivity implements IActivityListener, Thread.UncaughtExceptionHandler, PickListAlertDialogFragment.OnItemClickedListener, IStatusProviderListener, IRooflightListener, IDeviceSelectorViewProvider, ICardReaderConfigProvider {

    private static final int JOB_ALERTS = 8;

    private int mPlayJobSound = 0;
    private ProgressDialog mProgress;
    private boolean mLoadContent;
    private boolean mLoadHomeContent;
    private int mLastCanceledBookingId = 0;
    private FrameLayout mContainer;
    private RelativeLayout mNotifierContainer;
    private belroNexDriverPreference mConfiguration;
    private Driver mCurrentResponse;
    private Handler mDimHandler;

    @Inject
    ActivityInteractor activityInteractor;
    private boolean mOfflineWaiting;
    private static SparseArray<Zone> mZones;
    private FareCalculator mCalculator;
    private InputMethodManager mIMM;

    public static final String PREFS_NAME = "belroNexPreferences";
    private static belroNexService mService;
    private ServiceConnection mConnection;
    private boolean mBindedService;
    private Booking mActiveBooking;
    private Booking mLastActiveBooking;
    private boolean mTestMode;
    private HandlerThread mHandlerThread = null;
    private List<belroNexBaseView> mViewStack = new Vector<belroNexBaseView>();
    private ReentrantLock mViewStackLockSync = new ReentrantLock();
    private ReentrantLock mActiveBookingLock = new ReentrantLock();
    private Bitmap mLogoBitmap;

    private int mInactivityTimes;

    private boolean mDuplicate;
    private boolean mCompleted;
    private boolean mActive;
    private Handler mWorkeHandler;
    private ShutdownReceiver mShutdownReceiver;
    private AudioPrompt mAudioPrompt;
    private ITextToSpeech mTextToSpeechManager;
    private PIMConnectionNotifier mPIMConnectionNotifier;
    private DeviceSelector mDeviceSelector;
    private DeviceDisconnectedView mDeviceDisconnectedView;
    private LogNotificationView mLogView;
    private ImageDownloader mDownloader;
    OutputStream mLogFile;
    private StatusProvider mStatusProvider;
    private RoofLight mRoofLight;
    private CardReaderService mCardReader;
    @Inject
    AppAnalytics mAppAnalytics;
    private CardReaderService mCardReaderService;
    private GPSAccuracy mGPSAccuracy;
    private MeterConnectionNotifier mMeterConnectionNotifier;
    private PIMDeviceConnectionStatusView mPIMDeviceConnectionStatusView;
    private Printer mPrinter;
    private Offer mActiveOffer;
    private boolean mActivityEnabled;
    private BookingChannel mBookingChannel;
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    private ArrayList<IKeyboardListener> mKeyboardListeners;
    private boolean mKeyboardListenersAttached;
    private Handler mLoaderHandler;
    private String mLoaderMessage;
    private Handler mOfferNoActionHandler;
    private long mPassengerPanic;
    private belroNexAlertDialog mPaymentBlocker;
    Messenger mServerMessenger;
    private Handler mShowLoaderHandler;
    private ReentrantLock mDimmLockSync = new ReentrantLock();
    private APIRunnable mAPIRunnable = new APIRunnable(this);
    private boolean mCreated = false;
    private boolean mKeyboardOpened = false;
    private HashMap<Integer, ZoneAccuracy> mZoneAccuracies = new HashMap<Integer, ZoneAccuracy>();
    private DimRunnable mDimRunnable = new DimRunnable(this);
    private LoaderRunnable mLoaderRunnable = new LoaderRunnable(this);
    private int mLastOfferID = 0;
    private boolean mOfferRead = false;
    private ReentrantLock mJobSoundLock = new ReentrantLock();
    private OfferRunnable mOfferNoAction = new OfferRunnable(this);
    private boolean mDisableShowMeterTimer = false;
    private List<IActivityRunnerListener> mResultListeners = new ArrayList<IActivityRunnerListener>();
    private boolean mStoppingApplication = false;
    IncomingHandler mMessageHandler = new IncomingHandler();
    Messenger mMessenger = new Messenger(mMessageHandler);
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private AtomicBoolean mLoadingDetails = new AtomicBoolean(false);
    private ShowLoaderRunnable mShowLoaderRunnable = new ShowLoaderRunnable(this);
    private ReentrantLock mLoaderLockSync = new ReentrantLock();

    // Counts down the inactivity warnings; when they run out the driver is taken offline or the app is stopped
    Runnable mInactivityTimer = new Runnable() {
        @Override
        public void run() {
            if (mInactivityTimes > 0) {
                mInactivityTimes--;
                if (mInactivityTimes == 0) {
                    // Action 0 takes the driver offline with a Penalty reason. Any other value
                    // stops the whole application.
                    if (ClientConfig.getInstance().getInactivityAction() == 0) {
                        if (API() != null) {
                            API().offline(DriverStatusOfflineReason.Penalty, 0, 0, 0, true, 0, null);
                        }
                    } else {
                        stopApplication(true);
                    }
                    // Runs on both branches, so the inactivity view is closed whether the driver
                    // was taken offline or the app was stopped.
                    ensureInactivityClosed();
                } else {
                    mDimHandler.postDelayed(mInactivityTimer, 10000L);
                    mService.AlertManager().alert("beep", 500, 200);
                }
            }
        }
    };

    // Starts the inactivity warning countdown when the driver has been idle
    Runnable mInactivity = new Runnable() {
        @Override
        public void run() {
            // Java evaluates && before ||. With inactivity action 2 this fires for any status
            // except Booked; with any other action it fires only while Online.
            if (mCurrentResponse != null && (ClientConfig.getInstance().getInactivityAction() == 2
                    && mCurrentResponse.getStatus() != DriverStatus.Booked
                    || mCurrentResponse.getStatus() == DriverStatus.Online)) {
                // Six ticks of 10 s each. The first beep sounds now and five more follow, one per
                // tick. The inactivity action runs on the sixth tick, 60 s after this point.
                mInactivityTimes = 6;
                mDimHandler.postDelayed(mInactivityTimer, 10000L);
                mService.AlertManager().alert("beep", 500, 200);
                showInactivityView();
            }
        }
    };
    private IDistanceProvider mDistanceProvider = null;

    // Detects the soft keyboard by comparing the visible frame with the screen height
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int heightDiff = getWindow().getDecorView().getContext().getResources().getDisplayMetrics().heightPixels - rect.bottom;
            if (heightDiff > 100) {
                if (!mKeyboardOpened) {
                    onShowKeyboard(0);
                }
                mKeyboardOpened = true;
            } else if (mKeyboardOpened) {
                mKeyboardOpened = false;
                onHideKeyboard();
            }
        }
    };

    /**
     * Clears the stored meter address before the pushed config reinitializes the meter, so the
     * reinitialization does not use the old address.
     */
    public void clearMeter() {
        belroNexDriverPreference.getInstance().setMeterAddress(null, null);
        PushedConfig().initializeMeter();
    }

    public void customerPanic() {
        // Throttles panic reports to one per 10 s. A second call within 10 000 ms of the last
        // accepted one is dropped. With no active booking nothing is sent, and the timestamp is
        // not updated.
        if (mActiveBooking != null && !(mPassengerPanic + 10 * 1000 >= System.currentTimeMillis())) {
            mPassengerPanic = System.currentTimeMillis();
            if (API() != null) {
                API().customerPanic(mActiveBooking.getID(), 0, null);
            }
        }
    }

    public Booking getActiveRequest() {
        return mActiveBooking;
    }

    public Booking getLastActiveRequest() {
        return mLastActiveBooking;
    }

    static class GPSAccuracy implements IGPSRunnable {
        private double mAccuracy = 0;

        @Override
        public void locationChanged(Location location) {
        }

        @Override
        public void rawLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            // Running average that halves the weight of older fixes. It starts from 0, so the
            // first fix is pulled low: accuracies of 10 then 10 give 5 and then 7.5. Null fixes
            // are ignored.
            mAccuracy = (mAccuracy + location.getAccuracy()) / 2D;
        }

        @Override
        public void onAvailable() {
        }

        @Override
        public void onUnavailable() {
        }

        public double getAccuracy() {
            return mAccuracy;
        }
    }

    /**
     * The Runnable and listener wrappers below hold the activity weakly. They are posted to
     * handlers on the long-lived "PostDelay" thread or registered with the API, and a weak
     * reference keeps those from pinning a destroyed activity.
     */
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

    static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            super.handleMessage(message);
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

    public Location getActiveRequestArrivedLocation() {
        // Prefers the location stored when the driver arrived for the active booking. It falls
        // back to the last GPS fix when there is no booking or no stored arrival.
        if (mActiveBooking != null && mActiveBooking.getArrivedLocation() != null) {
            return mActiveBooking.getArrivedLocation();
        } else {
            return GPS().getLastLocation();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Finishes work deferred until the orientation change lands. The layout is inflated again
        // first because the views belong to the new configuration. Each flag is cleared so the
        // work runs once.
        if (mLoadHomeContent) {
            setContent();
            mLoadHomeContent = false;
            showHomeForm();
        }
        if (mLoadContent) {
            setContent();
            mLoadContent = false;
            create();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failure while reporting is swallowed so the crash can still be forwarded to the
        // previous handler.
        try {
            if (API() != null) {
                // The API time is divided by 1000 before it is sent with the "OFF" stat.
                API().stats("OFF", API().getCurrentTime() / 1000, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mDefaultExceptionHandler != null) {
            mDefaultExceptionHandler.uncaughtException(thread, ex);
        }
    }

    @Override
    public Handler getWorkeHandler() {
        return mWorkeHandler;
    }

    public boolean isNotificationVisible() {
        // Any child in the notifier container counts as a visible notification.
        return mNotifierContainer.getChildCount() != 0;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleManager.getInstance(this).ensureLocale(belroNexDriverPreference.getInstance(this).getLocale());

        // Another activity instance already owns ViewFactory. This one relaunches the task through
        // the launcher intent and finishes. mDuplicate marks it, and the return skips all setup,
        // including injection.
        if (ViewFactory.hasInstance()) {
            Intent newIntent = getActivityIntent();
            newIntent.setAction(Intent.ACTION_MAIN);
            newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(newIntent);
            mDuplicate = true;
            finish();
            return;
        }

        ThemeManager.getInstance().setTheme(this);
        initializeHandlers();
        ViewFactory.getInstance().setActivity(this);

        // When the device orientation differs from the configured one, setOrientation triggers
        // onConfigurationChanged. create() is then deferred there through mLoadContent instead of
        // running now.
        if (!mCreated) {
            mCreated = true;
            mConfiguration = belroNexDriverPreference.getInstance(getBaseContext());
            int orientation = getResources().getConfiguration().orientation;
            int localOrientation = getOrientation();
            if (orientation != getConfigOrientation(localOrientation)) {
                mLoadContent = true;
                setOrientation(localOrientation);
            }
            else {
                create();
            }
        }
        ((belroNexApplication) getApplication()).getComponent().inject(this);
        activityInteractor.setiCabbiActivity(this);
    }

    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // For example, SDK 28 with release "9" gives "Android SDK: 28 (9)".
        return ("Android SDK: " + sdkVersion) + " (" + release + ")";
    }

    private void create() {
        setContent();
        Driverauth.getInstance().Initialize(mConfiguration);
        mDownloader = new ImageDownloader();
        setVisibleView(SplashView.class);
        startService();
    }

    private void setContent() {
        // Containers are looked up again after every inflate, since older references point at the
        // discarded layout. The keyboard listener is attached again for the same reason.
        setContentView(R.layout.main);
        mContainer = (FrameLayout) findViewById(R.id.main_container);
        mNotifierContainer = (RelativeLayout) findViewById(R.id.main_notifier);
        attachKeyboardListeners();
    }

    /**
     * The "PostDelay" thread is created lazily, once per activity instance. Every handler built in
     * initializeHandlers shares its looper, so their callbacks run off the UI thread and one at a
     * time.
     */
    public Looper getLooper() {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("PostDelay");
            mHandlerThread.start();
        }
        return mHandlerThread.getLooper();
    }

    private void initializeHandlers() {
        mDimHandler = new Handler(getLooper());
        mLoaderHandler = new Handler(getLooper());
        mOfferNoActionHandler = new Handler(getLooper());
        mShowLoaderHandler = new Handler(getLooper());
        mWorkeHandler = new Handler(getLooper());
    }

    @NeedsPermission(Manifest.permission.WRITE_SETTINGS)
    public void initializeInternal() {
        mShutdownReceiver = new ShutdownReceiver();
        mShutdownReceiver.setMainActivityHandler(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(mShutdownReceiver, filter);
        startAutoAdjustBrightness();

        // The previous handler is kept before this activity replaces it. uncaughtException
        // forwards to it, so normal crash handling still runs after the "OFF" stats call.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // mService is static and shared across instances. While no service is bound, the database,
        // API listener and map downloader setup is skipped.
        if (mService != null) {
            belroNexDatabase.getInstance().open(getBaseContext());
            mService.API().addActionListener(mAPIRunnable);
            mService.API().setApplication(this);
            mService.MapDownloader().initialize(this);
        }

        try {
            mIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Authentication is attempted only when both company id and host are configured. Otherwise
        // the admin login is shown so they can be entered.
        if (mConfiguration.getCompanyId() != null && mConfiguration.getHost() != null) {
            ensureAuthentication(true);
        } else {
            showAdminLogin();
        }

        if (DriverStats.getInstance() != null) {
            DriverStats.getInstance().initialize(this);
        }
    }

    public void initialize() {
        // Runtime permission checks exist only from Android M (API 23). Older versions grant
        // WRITE_SETTINGS at install time, so initializeInternal runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            belroNexActivityPermissionsDispatcher.initializeInternalWithPermissionCheck(this);
        }
        else {
            initializeInternal();
        }
    }

    @OnShowRationale(Manifest.permission.WRITE_SETTINGS)
    void showRationaleForSettings(PermissionRequest request) {
        // The dialog is not cancelable, so the request always ends in either proceed() or
        // cancel().
        new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.permission_error_title).setMessage(R.string.permission_settings_rationale).setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((PermissionRequest) mData).proceed();
            }
        }).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((PermissionRequest) mData).cancel();
            }
        }).show();
    }

    @OnPermissionDenied(Manifest.permission.WRITE_SETTINGS)
    void showDeniedForSettings() {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_settings_denied, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_SETTINGS)
    void showNeverAskForSettings() {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_settings_neverask, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static belroNexService getService() {
        return mService;
    }

    private boolean isServiceRunning() {
        String serviceClass = ((belroNexApplication) getApplication()).getServiceClass().getName();
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on returned services. The match is on the class name
        // of the application's configured service class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
