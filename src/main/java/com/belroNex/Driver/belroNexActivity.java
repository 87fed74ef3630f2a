/*
 * Runs the driver app's screen as an abstract FragmentActivity bound to a background service,
 * keeping a lock-guarded stack of full-screen views plus a column of notification views. Startup
 * runs onCreate, create, a permission-gated service start and bind, then onServiceConnected,
 * initialize, ensureAuthentication and startApplication. Each Driver reply from the API comes
 * through APIRunnable onto a single-thread executor, and apiActionPerformed turns it into home,
 * offer, booking, comment or message screens. All screen changes go through setVisibleView or
 * showPreviousView on the UI thread. stop tears everything down and nulls the locks, so locked
 * helpers check for null first.
 */
package com.belroNex.Driver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belroNex.API.API;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Constants;
import com.belroNex.API.Entities.Account;
import com.belroNex.API.Entities.Area;
import com.belroNex.API.Entities.Auth;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingArchive;
import com.belroNex.API.Entities.CardField;
import com.belroNex.API.Entities.CardFieldValue;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Comment;
import com.belroNex.API.Entities.CreditcardPayment;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Receipt;
import com.belroNex.API.Entities.Tariff;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.Entities.driver.settings.Orientation;
import com.belroNex.API.Entities.enums.RooflighAction;
import com.belroNex.API.Entities.enums.SilentPanic;
import com.belroNex.API.Entities.enums.StatusProviderAction;
import com.belroNex.API.IAPIListener;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Accessibility.AudioPrompt;
import com.belroNex.Accessibility.TextToSpeech.ITextToSpeech;
import com.belroNex.Accessibility.TextToSpeech.TextToSpeechManager;
import com.belroNex.CardReader.Bluetooth.ConfigProvider;
import com.belroNex.CardReader.CardReader;
import com.belroNex.CardReader.CardReaderProvider;
import com.belroNex.CardReader.CardReaderService;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.DriverMC.R;
import com.belroNex.Meter.MeterConnectionNotifier;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Net.ConnectionManager;
import com.belroNex.Net.Request;
import com.belroNex.Pubsub.sync.BookingChannel;
import com.belroNex.Pubsub.sync.ChannelManager;
import com.belroNex.Util.AlertManager;
import com.belroNex.Util.AverageDistanceProvider;
import com.belroNex.Util.CommentRunnable;
import com.belroNex.Util.ComposedDistancePrivider;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Connection.WeakConnectionServiceListener;
import com.belroNex.Util.Devices.DeviceSelector;
import com.belroNex.Util.Devices.IDeviceSelected;
import com.belroNex.Util.Devices.IDevicesViewProvider;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.IActivityRunnerListener;
import com.belroNex.Util.IDistanceProvider;
import com.belroNex.Util.ImageDownloader;
import com.belroNex.Util.ImageDownloaderRunnable;
import com.belroNex.Util.LocaleManager;
import com.belroNex.Util.MapDownloader;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.Meter.MeterType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.PIMConnectionNotifier;
import com.belroNex.Util.PIM.PIMConnectionStatus;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PaymentTypeRunnable;
import com.belroNex.Util.Reflector;
import com.belroNex.Util.SMS;
import com.belroNex.Util.Sensors.Verifeye.Verifeye;
import com.belroNex.Util.ThemeManager;
import com.belroNex.Util.USBSerial.UsbSerialDevices;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.base.interactor.ActivityInteractor;
import com.belroNex.Util.obd.DistanceProvider;
import com.belroNex.Util.payment.PaymentDevice;
import com.belroNex.Util.payment.stripe.PaymentManager;
import com.belroNex.Util.prepaid.PrepaidManager;
import com.belroNex.Util.print.BTPrinter;
import com.belroNex.Util.print.IPrint;
import com.belroNex.Util.print.IPrintInitListener;
import com.belroNex.Util.print.IPrintListener;
import com.belroNex.Util.print.Printer;
import com.belroNex.Util.print.PrinterError;
import com.belroNex.Util.print.PrinterType;
import com.belroNex.Util.print.TextAlign;
import com.belroNex.Util.print.escp.XMLPrinter;
import com.belroNex.Util.rooflight.ConnectionType;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.rooflight.RoofLight;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.Util.statusprovider.Status;
import com.belroNex.Util.statusprovider.StatusProvider;
import com.belroNex.View.Data.DestionationUpdate;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.View.payment.cardone.CardOneView;
import com.belroNex.Views.AccessibilityMenuView;
import com.belroNex.Views.ActiveBookingMeterView;
import com.belroNex.Views.ActiveBookingNoticeView;
import com.belroNex.Views.ActiveBookingOptionsView;
import com.belroNex.Views.ActiveBookingPaymentTypeView;
import com.belroNex.Views.ActiveBookingSmsLinkView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.AdminLoginView;
import com.belroNex.Views.BaseMessageAddView;
import com.belroNex.Views.BluetoothDevicesView;
import com.belroNex.Views.BookingArchiveView;
import com.belroNex.Views.BookingArchivesView;
import com.belroNex.Views.BookingView;
import com.belroNex.Views.BookingsView;
import com.belroNex.Views.CaptureOdometerView;
import com.belroNex.Views.CardReaderView;
import com.belroNex.Views.CardView;
import com.belroNex.Views.CommentView;
import com.belroNex.Views.ContactBaseView;
import com.belroNex.Views.DestionationRequestView;
import com.belroNex.Views.DestionationUpdateView;
import com.belroNex.Views.DeviceDisconnectedView;
import com.belroNex.Views.DevicesMenuView;
import com.belroNex.Views.DevicesView;
import com.belroNex.Views.EarningsView;
import com.belroNex.Views.ExtrasView;
import com.belroNex.Views.GPSSettingsView;
import com.belroNex.Views.GeneralCommentView;
import com.belroNex.Views.HiredFixedFareView;
import com.belroNex.Views.HiredSharedView;
import com.belroNex.Views.HomeOptionsView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.InactivityView;
import com.belroNex.Views.LogNotificationView;
import com.belroNex.Views.LoginView;
import com.belroNex.Views.MJMTransactionView;
import com.belroNex.Views.MapDownloadView;
import com.belroNex.Views.MapsView;
import com.belroNex.Views.MessageNotificationView;
import com.belroNex.Views.MessageResponseView;
import com.belroNex.Views.MessageView;
import com.belroNex.Views.MessagesView;
import com.belroNex.Views.MeterSealCalibrationView;
import com.belroNex.Views.MeterSealView;
import com.belroNex.Views.MeterSettingsView;
import com.belroNex.Views.OBDSettingsView;
import com.belroNex.Views.OfferAutoAssignWarningView;
import com.belroNex.Views.OfferNotificationView;
import com.belroNex.Views.OfferView;
import com.belroNex.Views.OffersOldView;
import com.belroNex.Views.OffersView;
import com.belroNex.Views.OfflineView;
import com.belroNex.Views.PIMDeviceConnectionStatusView;
import com.belroNex.Views.PIMSettingsView;
import com.belroNex.Views.PanicCancelView;
import com.belroNex.Views.PaymentDeviceSignatureView;
import com.belroNex.Views.PaymentDeviceStatusView;
import com.belroNex.Views.PaymentDriverSignatureView;
import com.belroNex.Views.PaymentSignatureView;
import com.belroNex.Views.PickerView;
import com.belroNex.Views.PrepaidProgramsView;
import com.belroNex.Views.PrinterView;
import com.belroNex.Views.RooflightSettingsView;
import com.belroNex.Views.SettingsView;
import com.belroNex.Views.SplashView;
import com.belroNex.Views.TariffView;
import com.belroNex.Views.TicketView;
import com.belroNex.Views.USBSerialDevicesView;
import com.belroNex.Views.WebviewView;
import com.belroNex.Views.ZoneView;
import com.belroNex.Views.ZonesActivityView;
import com.belroNex.Views.ZonesClearView;
import com.belroNex.Views.belroNexBaseNotificationView;
import com.belroNex.Views.belroNexBaseView;
import com.belroNex.Widgets.IKeyboardListener;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;
import com.belroNex.domain.payment.PaymentDetail;
import com.belroNex.domain.payment.TransactionResult;
import com.belroNex.domain.zone.ZoneAccuracy;

import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.acra.ACRA;
import org.osmdroid.util.GeoPoint;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import wei.mark.standout.StandOutWindow;

// enable permission handleing of dispatcher layer

/**
 * Base activity that keeps a stack of full-screen views and a column of notification views, and
 * routes every stack change through the UI thread.
 *
 * Abstract base for the driver screens. Each show method hands setVisibleView a view class and a
 * callback that fills the instance it is given. Extra boolean flags are passed through unchanged.
 *
 * Base activity for the driver screens. It switches views through setVisibleView and owns the
 * delayed loader dialog, the auto-dimmer, the payment blocker and the error dialogs.
 *
 * Base activity shared by driver screens. It owns the rooflight, status provider, distance
 * provider, card reader and keyboard listeners, and holds Bluetooth permission handling.
 *
 * @brief Base class for belroNex activities
 */
@RuntimePermissions
public abstract class belroNexActivity extends FragmentActivity implements IActivityListener, Thread.UncaughtExceptionHandler, PickListAlertDialogFragment.OnItemClickedListener, IStatusProviderListener, IRooflightListener, IDeviceSelectorViewProvider, ICardReaderConfigProvider {

    /**
     * Number of beeps in one job alert. startAlertJob sets the counter to this, and its thread
     * beeps, sleeps 2 s and decrements. So 8 gives 8 beeps over about 16 s, unless stopAlertJob
     * zeroes the counter first.
     */
    private static final int JOB_ALERTS = 8;

    /**
     * Beeps left in the current job alert, read and written under mJobSoundLock. Zero or less
     * means no alert thread is looping.
     */
    private int mPlayJobSound = 0;
    /**
     * Loader dialog on screen, or null. Only the UI-thread runnable posted by hideLoader dismisses
     * it and sets it back to null.
     */
    private ProgressDialog mProgress;
    /**
     * Set by onCreate when the configured orientation differs from the current one.
     * onConfigurationChanged then reloads the layout and runs create.
     */
    private boolean mLoadContent;
    /**
     * Like mLoadContent, but set by showHomeForm(true). After the rotation, the home view is shown
     * without a second reset.
     */
    private boolean mLoadHomeContent;
    /**
     * Booking id cancelled within the last 15 seconds, or 0. isBookingCompeleted counts it as
     * completed, so a late sync reply cannot reopen it.
     */
    private int mLastCanceledBookingId = 0;
    private FrameLayout mContainer;
    private RelativeLayout mNotifierContainer;
    private belroNexDriverPreference mConfiguration;
    /**
     * Latest accepted Driver reply. apiActionPerformedResponse replaces it unless the new reply is
     * older. isOnline, isBooked, isOffline and the other status helpers read it.
     */
    private Driver mCurrentResponse;
    /**
     * Handler on the background PostDelay looper. It carries the dim runnable and both inactivity
     * runnables, so those run off the UI thread.
     */
    private Handler mDimHandler;

    @Inject
    ActivityInteractor activityInteractor;
    private boolean mOfflineWaiting;
    /**
     * Static zone cache keyed by zone id. getZones builds it once from the database, and only stop
     * drops it.
     */
    private static SparseArray<Zone> mZones;
    private FareCalculator mCalculator;
    private InputMethodManager mIMM;

    public static final String PREFS_NAME = "belroNexPreferences";
    /**
     * Bound service, static so getService works without an instance. Set in onServiceConnected and
     * nulled in clearService; API(), PushedConfig() and GPS() return null while it is null.
     */
    private static belroNexService mService;
    /**
     * Current service binding. startServiceProc unbinds the old one before it creates a new one.
     */
    private ServiceConnection mConnection;
    /**
     * True once bindService returned true. stopApplication and clearService only message and
     * unbind the service when it is set.
     */
    private boolean mBindedService;
    /**
     * Booking being worked. processBooking and the details responses replace it under
     * mActiveBookingLock, and ensureActiveNotVisible sets it back to null.
     */
    private Booking mActiveBooking;
    /**
     * Last non-null active booking. Unlike mActiveBooking, it is kept after the booking is
     * cleared.
     */
    private Booking mLastActiveBooking;
    private boolean mTestMode;
    /**
     * Started lazily by getLooper and shared by all five handlers, so their posts run one after
     * another on a single background thread.
     */
    private HandlerThread mHandlerThread = null;
    /**
     * View stack whose last element is the top, visible view. Lower entries stay in the container
     * with visibility GONE. Changes go through mViewStackLockSync.
     */
    private List<belroNexBaseView> mViewStack = new Vector<belroNexBaseView>();
    /**
     * Guards mViewStack. stop sets it to null, so each user returns early when it is null and
     * checks it again before unlocking.
     */
    private ReentrantLock mViewStackLockSync = new ReentrantLock();
    /**
     * Guards swaps of mActiveBooking between the executor thread, the API response callbacks and
     * ensureActiveNotVisible.
     */
    private ReentrantLock mActiveBookingLock = new ReentrantLock();
    private Bitmap mLogoBitmap;

    /**
     * Inactivity warnings left. It is 6 when the countdown starts and drops every 10 s. Any user
     * interaction sets it to -1, so a tick already posted does nothing.
     */
    private int mInactivityTimes;

    /**
     * True when onCreate found another live instance and finished this one. onDestroy then skips
     * teardown, so the live instance keeps the shared state.
     */
    private boolean mDuplicate;
    /**
     * Set when the active booking is cleared and reset when a new one is accepted. Detail loads
     * carry it, and a load marked completed does not restore the booking.
     */
    private boolean mCompleted;
    /**
     * True between onResume and onPause.
     */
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
    /**
     * Running average of raw GPS accuracy. startGPSInternal creates it, and sendDriverAccuracy
     * reports it at shutdown.
     */
    private GPSAccuracy mGPSAccuracy;
    private MeterConnectionNotifier mMeterConnectionNotifier;
    private PIMDeviceConnectionStatusView mPIMDeviceConnectionStatusView;
    private Printer mPrinter;
    /**
     * Offer currently prompted to the driver. processOffers compares each new prompt with it so
     * the same offer does not alert twice.
     */
    private Offer mActiveOffer;
    /**
     * False while paused. startActivity only brings the app to the front when it is false.
     */
    private boolean mActivityEnabled;
    private BookingChannel mBookingChannel;
    /**
     * Handler that was installed before this activity took over. uncaughtException passes crashes
     * on to it, and stop puts it back.
     */
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    /**
     * Keyboard listeners. The list is created by attachKeyboardListeners, so addKeyboardListener
     * needs setContent to have run.
     */
    private ArrayList<IKeyboardListener> mKeyboardListeners;
    private boolean mKeyboardListenersAttached;
    private Handler mLoaderHandler;
    private String mLoaderMessage;
    /**
     * Runs mOfferNoAction when the prompted offer's timeout passes.
     */
    private Handler mOfferNoActionHandler;
    /**
     * Time in ms of the last customer panic sent; customerPanic throttles on it.
     */
    private long mPassengerPanic;
    /**
     * Blocking dialog shown during device payment. While it is non-null, isNotCreditcardPayment
     * returns false, which holds back incoming comments, messages and offers.
     */
    private belroNexAlertDialog mPaymentBlocker;
    /**
     * Messenger to the service, built from its binder. It carries the register, stop, restart,
     * unregister and focus messages.
     */
    Messenger mServerMessenger;
    private Handler mShowLoaderHandler;
    private ReentrantLock mDimmLockSync = new ReentrantLock();
    /**
     * Registered as the API action listener in initializeInternal and removed in stop. It holds
     * the activity only weakly.
     */
    private APIRunnable mAPIRunnable = new APIRunnable(this);
    private boolean mCreated = false;
    private boolean mKeyboardOpened = false;
    /**
     * Per-zone accuracy averages for the zones the last Driver reply placed the vehicle in, keyed
     * by zone id. Only code on the worker handler touches it.
     */
    private HashMap<Integer, ZoneAccuracy> mZoneAccuracies = new HashMap<Integer, ZoneAccuracy>();
    private DimRunnable mDimRunnable = new DimRunnable(this);
    private LoaderRunnable mLoaderRunnable = new LoaderRunnable(this);
    /**
     * Last positive offer id seen in a Driver reply, 0 until one arrives. updateNewOffers and
     * areNewOffersOld compare against it.
     */
    private int mLastOfferID = 0;
    /**
     * Whether the driver has seen the offers behind mLastOfferID. setOfferRead sets it, and a
     * newer offer id in a reply clears it.
     */
    private boolean mOfferRead = false;
    /**
     * Guards mPlayJobSound between the alert thread and the callers that refill or zero it.
     */
    private ReentrantLock mJobSoundLock = new ReentrantLock();
    private OfferRunnable mOfferNoAction = new OfferRunnable(this);
    /**
     * Set by screens opened over a booking. While it is true, processBooking reloads the booking
     * view in place instead of bringing it forward.
     */
    private boolean mDisableShowMeterTimer = false;
    /** 
     * List of result listeners
     */
    private List<IActivityRunnerListener> mResultListeners = new ArrayList<IActivityRunnerListener>();
    /**
     * Set once the service has been asked to stop. apiActionPerformed and showNotificationMessage
     * then do nothing, and onServiceDisconnected does not restart the service.
     */
    private boolean mStoppingApplication = false;
    /**
     * Receives replies from the service. mMessenger wraps it and is sent as replyTo on every
     * message to the service.
     */
    IncomingHandler mMessageHandler = new IncomingHandler();
    Messenger mMessenger = new Messenger(mMessageHandler);
    /**
     * Single worker thread, so Driver replies are handled one at a time in arrival order. stop
     * shuts it down.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * True while showBookingForm has a detail load in flight. getAndSet turns any second call into
     * a no-op until the flag is cleared.
     */
    private AtomicBoolean mLoadingDetails = new AtomicBoolean(false);
    private ShowLoaderRunnable mShowLoaderRunnable = new ShowLoaderRunnable(this);
    /**
     * Serialises showing and hiding the loader dialog across threads.
     */
    private ReentrantLock mLoaderLockSync = new ReentrantLock();

    // Counts down the inactivity warnings; when they run out the driver is taken offline or the app is stopped
    Runnable mInactivityTimer = new Runnable() {
        @Override
        public void run() {
            // Only positive counts tick. startUserInteraction sets -1, which turns a tick that is
            // already posted into a no-op.
            if (mInactivityTimes > 0) {
                mInactivityTimes--;
                if (mInactivityTimes == 0) {
                    // Inactivity action 0 takes the driver offline with the Penalty reason; any
                    // other value stops the whole application.
                    if (ClientConfig.getInstance().getInactivityAction() == 0) {
                        if (API() != null) {
                            API().offline(DriverStatusOfflineReason.Penalty, 0, 0, 0, true, 0, null);
                        }
                    } else {
                        stopApplication(true);
                    }
                    // Removes the warning view once the countdown has acted.
                    ensureInactivityClosed();
                } else {
                    // Worked timing: mInactivity sets 6 and posts the first tick. The ticks at 10,
                    // 20, 30, 40 and 50 s bring the count down to 1, and each one beeps and
                    // reschedules. The tick at 60 s reaches 0 and acts, so the driver hears 6
                    // beeps in all.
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
            // && binds before ||. So the warning starts when the action is 2 and the driver is not
            // Booked, or whenever the driver is Online. For example, action 0 while Offline gives
            // no warning, while action 2 while Offline does.
            if (mCurrentResponse != null && (ClientConfig.getInstance().getInactivityAction() == 2
                    && mCurrentResponse.getStatus() != DriverStatus.Booked
                    || mCurrentResponse.getStatus() == DriverStatus.Online)) {
                // Six ticks of 10 s give the driver one minute to touch the screen before the
                // action.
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
            // The visible display frame shrinks when the soft keyboard covers part of the window.
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int heightDiff = getWindow().getDecorView().getContext().getResources().getDisplayMetrics().heightPixels - rect.bottom;
            // A gap above 100 px counts as an open keyboard. For example, a 1920 px screen whose
            // visible frame ends at 1200 gives 720, so it is open. Only the open and close
            // transitions notify listeners, and the height passed on is always 0.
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
     * Forgets the saved meter address and has the pushed config set the meter up again. It needs
     * the service bound, since PushedConfig() is null otherwise.
     */
    public void clearMeter() {
        belroNexDriverPreference.getInstance().setMeterAddress(null, null);
        PushedConfig().initializeMeter();
    }

    public void customerPanic() {
        // Throttles to one panic per 10 s. With the last one sent at 100000 ms, a call at 105000
        // is skipped because 110000 >= 105000, and a call at 111000 is sent. The time is stored
        // before the API call, so a call that fails still throttles the next one.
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

    /**
     * GPS listener that keeps a running average of accuracy from raw readings. Only
     * rawLocationChanged does anything, and sendDriverAccuracy reports the value only when it is
     * above 0.
     */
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
            // Each reading weighs half against the previous average. From 10 m, a 20 m reading
            // gives (10 + 20) / 2 = 15 m, and a following 5 m reading gives 10 m.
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
     * Posted on mLoaderHandler by startLoaderHideTimeout to hide the loader after the maximum
     * wait. The activity is held weakly so a pending post does not keep it alive, and stop calls
     * clear.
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

    /**
     * Posted by showLoader on mShowLoaderHandler; when the delay runs out it shows the dialog
     * through showLoaderAction. hideLoader removes the post, so a request answered before the
     * delay shows no dialog.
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

    /**
     * Posted with the offer's timeout. When it runs, the server is told the driver took no action
     * on the prompted offer.
     */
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

    /**
     * API action listener that forwards every response to apiActionPerformedResponse, which keeps
     * only Driver replies.
     */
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

    /**
     * Target of the service's replies through mMessenger. Messages get only the default Handler
     * treatment.
     */
    static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            super.handleMessage(message);
        }
    }

    /**
     * Posted 30 s after the last touch. Each run re-applies the stored brightness and posts itself
     * again 30 s later, until a touch restarts the cycle.
     */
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

    /**
     * Uses the position stored on the booking when the driver arrived, otherwise the GPS service's
     * last known location.
     */
    public Location getActiveRequestArrivedLocation() {
        if (mActiveBooking != null && mActiveBooking.getArrivedLocation() != null) {
            return mActiveBooking.getArrivedLocation();
        } else {
            return GPS().getLastLocation();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Deferred work from onCreate or showHomeForm(true) runs here once the requested rotation
        // has arrived. setContent comes first because the layout must be loaded again for the new
        // orientation.
        super.onConfigurationChanged(newConfig);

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
        // Reports an OFF stat with the time in seconds, then hands the crash to the previous
        // handler so normal crash handling still runs. A failure while reporting is only printed.
        try {
            if (API() != null) {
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

    /**
     * True while any notification view is attached to the notifier container.
     */
    public boolean isNotificationVisible() {
        return mNotifierContainer.getChildCount() != 0;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved locale is applied before any view is inflated, so resources resolve in that
        // language.
        LocaleManager.getInstance(this).ensureLocale(belroNexDriverPreference.getInstance(this).getLocale());

        // A live ViewFactory means another instance already owns the views. This one relaunches
        // the launcher intent, which with these flags brings the existing task forward, marks
        // itself duplicate and finishes. onDestroy then leaves the shared state alone.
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

        // The theme must be set before setContentView runs in create.
        ThemeManager.getInstance().setTheme(this);
        // Handlers must exist before create, which can post to them through setVisibleView and the
        // loader.
        initializeHandlers();
        ViewFactory.getInstance().setActivity(this);

        // mCreated is reset only in stop, so the first-time setup runs once per instance.
        if (!mCreated) {
            mCreated = true;
            mConfiguration = belroNexDriverPreference.getInstance(getBaseContext());
            int orientation = getResources().getConfiguration().orientation;
            // When the configured orientation differs from the current one, create waits for
            // onConfigurationChanged. Example: a LANDSCAPE preference on a device held in portrait
            // sets mLoadContent and requests landscape, and create runs after the rotation.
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
        // Formatted as "Android SDK: <level> (<release>)", with the API level first and the
        // release name in brackets.
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return ("Android SDK: " + sdkVersion) + " (" + release + ")";
    }

    private void create() {
        // First-stage setup: layout, auth state from preferences, the splash view, then the
        // permission-gated service start. The rest of initialisation waits for onServiceConnected.
        setContent();
        Driverauth.getInstance().Initialize(mConfiguration);
        mDownloader = new ImageDownloader();
        setVisibleView(SplashView.class);
        startService();
    }

    private void setContent() {
        // Also called after a rotation, so it looks both containers up again.
        // attachKeyboardListeners adds its layout listener only once.
        setContentView(R.layout.main);
        mContainer = (FrameLayout) findViewById(R.id.main_container);
        mNotifierContainer = (RelativeLayout) findViewById(R.id.main_notifier);
        attachKeyboardListeners();
    }

    public Looper getLooper() {
        // Created lazily so every handler built in initializeHandlers shares one background
        // thread. Runnables posted there that touch views go through runOnUiThread.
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
        // Runs once the service is connected and the settings permission is granted. If the
        // permission is denied, only a toast appears and none of this runs.
        mShutdownReceiver = new ShutdownReceiver();
        // The shutdown receiver is given this activity so a device shutdown broadcast can reach
        // it.
        mShutdownReceiver.setMainActivityHandler(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(mShutdownReceiver, filter);
        startAutoAdjustBrightness();

        // The previous handler is saved before it is replaced, so uncaughtException can chain to
        // it and stop can restore it.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // The database, the API listener and the map downloader all need the service. Without it
        // they are skipped.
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

        // Authentication starts only when both the company id and the host are configured.
        // Otherwise the admin login collects them first.
        if (mConfiguration.getCompanyId() != null && mConfiguration.getHost() != null) {
            ensureAuthentication(true);
        } else {
            showAdminLogin();
        }

        // DriverStats is a singleton created outside this class; it is only initialised when it
        // exists.
        if (DriverStats.getInstance() != null) {
            DriverStats.getInstance().initialize(this);
        }
    }

    public void initialize() {
        // From API 23 the settings permission goes through the dispatcher, which calls
        // initializeInternal once granted. On older versions permissions are granted at install,
        // so the call is direct.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            belroNexActivityPermissionsDispatcher.initializeInternalWithPermissionCheck(this);
        }
        else {
            initializeInternal();
        }
    }

    @OnShowRationale(Manifest.permission.WRITE_SETTINGS)
    void showRationaleForSettings(PermissionRequest request) {
        // Non-cancelable, so the driver must pick. Allow proceeds with the permission request;
        // deny cancels it and leads to showDeniedForSettings.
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
        // Only informs the driver; initializeInternal is not run after a denial.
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
        // Null before the first bind and again after clearService.
        return mService;
    }

    private boolean isServiceRunning() {
        // Compares the class names of the running services with the service class that the
        // application subclass supplies.
        String serviceClass = ((belroNexApplication) getApplication()).getServiceClass().getName();
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startServiceProc() {
        // Drops any earlier binding first so rebinding does not leave two connections.
        if ( mConnection != null)
            unbindService(mConnection);

        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName className) {
                // A service that died while the app is not stopping is started again, unless it is
                // already running.
                if ( !mStoppingApplication && !isServiceRunning() )
                    startService(getServiceIntent()); 
            }

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                belroNexService.belroNexBinder s = (belroNexService.belroNexBinder)service;
                // The service gets this activity, and a messenger is built from the binder's
                // messenger so the two can talk.
                mService = s.getService();
                mService.setActivity(belroNexActivity.this);
                mServerMessenger = new Messenger(s.getMessanger());

                try {
                    // Registration carries mMessenger as replyTo so the service can answer through
                    // IncomingHandler. A failed send is reported silently and initialisation
                    // continues.
                    Message message = Message.obtain(null, belroNexService.MSG_REGISTER_APPLICATION);
                    message.replyTo = mMessenger;
                    mServerMessenger.send(message);
                } 
                catch (RemoteException e)
                {
                    e.printStackTrace();
                    ACRA.getErrorReporter().handleSilentException(e);
                }

                // The rest of setup starts only now that the service is available.
                initialize();
            }
        };

        // Starting the service before binding keeps it running after the activity unbinds, since
        // unbinding does not end a started service.
        if ( !isServiceRunning() )
            startService(getServiceIntent());

        // The result is kept because the stop and message code only acts on a successful bind.
        mBindedService = bindService(getServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
    }	

    private Intent getServiceIntent() {
        // The application subclass decides which service class is used.
        Class<?> serviceClass = ((belroNexApplication)getApplication()).getServiceClass();
        return new Intent(this, serviceClass);
    }	

    @Override
    protected void onResume() {
        super.onResume();

        // In the foreground, the in-app meter replaces the floating one, and startActivity stops
        // forcing focus.
        mActive = true;

        ActiveBookingView activeView = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if ( activeView != null )
        {
            activeView.hideFloatingMeter();
        }

        // Reset here, since a resumed activity is no longer on its way out.
        mStoppingApplication = false;
        mActivityEnabled = true;
    }	

    @Override
    protected void onPause() {
        super.onPause();

        mActive = false;

        // In the background, the active booking's meter is shown as a floating window instead.
        ActiveBookingView activeView = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if ( activeView != null )
        {
            activeView.showFloatingMeter();
        }

        mActivityEnabled = false;
    }

    /**
     * Shuts the app down in a fixed order: accuracy analytics, the service marked as logging out,
     * the meter disabled and stopped, the OFF stat, the service asked to stop, then finish. finish
     * leads to onDestroy and stop. inactivity picks the stop message sent to the service.
     */
    public void stopApplication( boolean inactivity ) {

        sendDriverAccuracy();

        if (mService != null) { mService.setLoggingout();}

        if (belroNexMeterManager.getInstance() != null)
        {
            // The meter is disabled only in meter modes 2 and 3, the same modes that block back
            // navigation while it is disconnected. It is stopped in every case.
            if (PushedConfig() != null && PushedConfig().isMeter() && 
                (PushedConfig().getMeterEnabled() == 2 || PushedConfig().getMeterEnabled() == 3))
            belroNexMeterManager.getInstance().disableMeter();

            belroNexMeterManager.getInstance().stop(null);
        }

        API api = API();
        if (api != null)
        {
            // Server time is in ms, and the stat takes seconds.
            api.stats("OFF", API().getCurrentTime()/1000L, 0, null);
        }

        // When bound, the service is asked by message to stop (logout or inactivity). Otherwise it is
        // stopped directly.
        if ( mBindedService && mConnection != null ) {
            // Picks the inactivity stop message when the call came from the inactivity countdown.
            int msgType = inactivity ? belroNexService.MSG_STOP_APPLICATION_INACTIVITY : belroNexService.MSG_STOP_APPLICATION; 

            try {
                Message msg = Message.obtain(null, msgType);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mServerMessenger.send(msg);
                }

                // Set only after the send succeeded, so a RemoteException leaves it false.
                mStoppingApplication = true;
            } catch (RemoteException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }
        else {
            mStoppingApplication = true;
            stopService(getServiceIntent());
        }

        // Ends the activity; onDestroy then runs stop.
        finish();
    }

    private void sendDriverAccuracy() {
        AppAnalytics appAnalytics = getAppAnalytics();

        // Skipped before any GPS reading has arrived, while the average is still 0.
        if (appAnalytics != null && mGPSAccuracy != null && mGPSAccuracy.getAccuracy() > 0d) {
            appAnalytics.shiftAccuracy(mGPSAccuracy.getAccuracy());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A duplicate instance finished in onCreate and owns nothing, so it must not tear down the
        // shared state.
        if ( !mDuplicate ) {
            if ( mLogFile != null ) {
                try {
                    mLogFile.close();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Releases the input method manager's hold on this window before stop. ThemeManager's
            // restart flag makes stop ask the service to restart the app instead of just
            // unregistering.
            fixInputMethodManager();
            stop(ThemeManager.getInstance().mRestart);

            System.gc();
        }
    }

    // Lets the input method manager release its references to this window
    private void fixInputMethodManager() {

        Object imm = getSystemService( Context.INPUT_METHOD_SERVICE );

        Object winToken = getWindow().getDecorView().getWindowToken();
        // Calls windowDismissed with this window's token and startGettingWindowFocus with a null
        // View, found by name through Reflector. TypedObject carries the parameter type, which a
        // null value cannot supply.
        Reflector.invokeMethodExceptionSafe(imm, "windowDismissed", new Reflector.TypedObject(winToken, IBinder.class));

        Reflector.invokeMethodExceptionSafe(imm, "startGettingWindowFocus", new Reflector.TypedObject(null, View.class) );
    }

    /**
     * Releases everything the activity holds. The view stack is cleared first, while its lock
     * still exists. Listeners and callbacks are removed before their fields are nulled, and
     * singletons are cleared so a new instance starts fresh. The locks are nulled near the end,
     * and clearService comes last because earlier steps still use mService.
     */
    private void stop( boolean restart ) {

        clearViewStack();

        if ( mShutdownReceiver != null )
            unregisterReceiver(mShutdownReceiver);
        mShutdownReceiver = null;

        if ( mResultListeners != null )
            mResultListeners.clear();
        mResultListeners = null;

        if (mHandlerThread != null)
            mHandlerThread.quit();
        mHandlerThread = null;

        if (mExecutorService != null)
            mExecutorService.shutdown();

        // Restores the previous handler only if this activity is still the installed one.
        if (Thread.getDefaultUncaughtExceptionHandler() == this)
            Thread.setDefaultUncaughtExceptionHandler(mDefaultExceptionHandler);

        if ( mLogoBitmap != null )
            mLogoBitmap.recycle();
        mLogoBitmap = null;

        mDownloader = null;

        // Must run before mShowLoaderHandler is nulled, since hideLoader removes callbacks from
        // that handler.
        if ( mProgress != null)
            hideLoader();

        if ( mDimHandler != null )
        {
            // Pending dim, loader and offer callbacks are removed and their weak references
            // cleared, so nothing fires on a destroyed activity.
            mDimHandler.removeCallbacks(mDimRunnable);
            mDimRunnable.clear();
        }

        mDimRunnable = null;
        mDimHandler = null;

        if ( mLoaderHandler != null ) {
            mLoaderHandler.removeCallbacks(mLoaderRunnable);
            mLoaderRunnable.clear();
        }
        mLoaderHandler = null;
        mLoaderRunnable = null;

        mWorkeHandler = null;
        stopOfferNoAction();

        if (mMeterConnectionNotifier != null) {
            mMeterConnectionNotifier.stop();
        }
        mMeterConnectionNotifier = null;

        if ( mPIMConnectionNotifier != null) {
            mPIMConnectionNotifier.stop();
        }
        mPIMConnectionNotifier = null;

        // Singletons are cleared so a later instance does not reuse devices, meter state or stats
        // tied to this one.
        UsbSerialDevices.clearInstance();
        belroNexMeterManager.clearInstance();
        PIMManager.clearInstance();
        Verifeye.clearInstance();
        DriverStats.clearInstance();

        if ( mService != null ) {
            // The listener is removed before mAPIRunnable is nulled, so the API stops calling into
            // this instance.
            mService.API().removeActionListner(mAPIRunnable);
            mService.API().clear();
            mAPIRunnable.clear();
        }

        if (mContainer != null) mContainer.removeAllViews();
        if (mNotifierContainer != null) mNotifierContainer.removeAllViews();

        mAPIRunnable = null;
        mCreated = false;

        if ( mViewStack != null )
            mViewStack.clear();

        mViewStack = null;

        {
            ViewFactory.clear();
            ThemeManager.clear();
        }

        if ( mService != null ) {
            // ConnectionManager() and MapDownloader() dereference mService directly, so these
            // calls stay inside the null check.
            ConnectionManager().setApplication(null);
            MapDownloader().stopApplication();

            if ( API() != null )
                API().setApplication(null);
        }

        belroNexDatabase.clear();

        mZones = null;
        mConfiguration = null;
        mCurrentResponse = null;

        // The booking channel is destroyed before the booking it belongs to is dropped.
        clearBookingChannel();
        mActiveBooking = null;
        mActiveOffer = null;

        mContainer = null;
        mNotifierContainer = null;
        mProgress = null; 

        mIMM = null;

        mOfferNoActionHandler = null;

        if ( mOfferNoAction != null )
            mOfferNoAction.clear();
        mOfferNoAction = null;

        if ( mShowLoaderRunnable != null ) {
            if ( mShowLoaderHandler != null )
                mShowLoaderHandler.removeCallbacks(mShowLoaderRunnable);

            mShowLoaderRunnable.clear();
        }
        mShowLoaderHandler = null;
        mShowLoaderRunnable = null;

        // From here on, any late callback sees null locks and returns early instead of locking.
        mActiveBookingLock = null;
        mViewStackLockSync = null;

        mDimmLockSync = null;
        mJobSoundLock = null;
        mLoaderLockSync = null;

        // restart chooses between asking the service to restart the app and simply unregistering
        // from it.
        clearService(restart);

        if ( PaymentDevice.getInstance() != null )
            PaymentDevice.getInstance().destroy();
    }

    private void clearService(boolean restart) {
        if ( mBindedService && mConnection != null ) {			
            // Only a successful binding is messaged and unbound. restart picks
            // MSG_RESTART_APPLICATION, otherwise MSG_UNREGISTER_APPLICATION is sent.
            int msgType = restart ? belroNexService.MSG_RESTART_APPLICATION : belroNexService.MSG_UNREGISTER_APPLICATION;

            try {
                Message message = Message.obtain(null, msgType);
                message.replyTo = mMessenger;
                if (mServerMessenger != null) {
                    mServerMessenger.send(message);
                }
            }
            catch (RemoteException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            }

            // After the last message the messengers and the binding are dropped and mService is
            // nulled, so API() returns null from here on.
            mServerMessenger = null;
            mMessageHandler = null;
            mMessenger = null;
            unbindService(mConnection);
            mService = null;
            mBindedService = false;
            mConnection = null;
        }
    }

    @Override
    public void onBackPressed() {
        mAppAnalytics.sendBackClickedEvent();

        // At the root (one view or none), back means leaving the app. Deeper in the stack, the top
        // view handles back itself.
        if ( mViewStack.size() <= 1 ) {

            // In meter modes 2 and 3, back is ignored while the meter is not connected.
            if ( PushedConfig() != null && (PushedConfig().getMeterEnabled() == 2 || PushedConfig().getMeterEnabled() == 3) && 
            belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().getStatus() != belroNexMeterConnectionStatus.CONNECTED)
                return;

            // A logged-in driver must confirm; otherwise the app stops at once. Confirming calls
            // stopApplication with the normal stop message.
            if (mService != null && API() != null	&& API().isAuthenticated()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(com.belroNex.DriverMC.R.string.offline_logout_title)
                    .setMessage(com.belroNex.DriverMC.R.string.offline_logout_message)
                    .setPositiveButton(com.belroNex.DriverMC.R.string.offline_logout_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            stopApplication( false );
                        }
                })
                .setNegativeButton(com.belroNex.DriverMC.R.string.offline_logout_cancel, null)
                .show();
            }
            else
                stopApplication( false );
        }
        else {
            mViewStack.get(mViewStack.size() - 1).onBackPressed();
        }	
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions go to the view on top of the stack.
        if (mViewStack.size() > 0) {
            return mViewStack.get(mViewStack.size() - 1).onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare, so it always matches the current top
        // view.
        menu.clear();
        if (mViewStack.size() > 0) {
            return mViewStack.get(mViewStack.size() - 1).onCreateOptionsMenu(menu, getMenuInflater());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isActiveBookingVisible() {
        // True when the ActiveBookingView instance is anywhere in the stack, not only on top.
        // Returns false after teardown, when the lock is gone.
        if (mViewStackLockSync == null) {
            return false;
        }

        mViewStackLockSync.lock();
        try {
            ActiveBookingView activeView = ViewFactory.getInstance().getView(ActiveBookingView.class, false);
            if (activeView == null) {
                return false;
            }

            return mViewStack.contains(activeView);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mViewStackLockSync == null) {
                return false;
            }
            mViewStackLockSync.unlock();
        }

        return true;
    }

    public boolean isMeterActiveView()
    {
        // True when the top view is ActiveBookingMeterView, and also after teardown when the lock
        // is gone.
        if ( mViewStackLockSync == null)
            return true;

        mViewStackLockSync.lock();
        try {
            belroNexBaseView current = mViewStack.size() > 0 ? mViewStack.get(mViewStack.size() - 1) : null;

            return current instanceof ActiveBookingMeterView;
        }
        catch (Exception e ) {
            e.printStackTrace();
        }
        finally {
            if ( mViewStackLockSync != null)
                mViewStackLockSync.unlock();
        }

        return true;
    }

    /**
     * @return analytics instance, may be null
     */
    @Nullable public AppAnalytics getAppAnalytics() {
        return this.mAppAnalytics;
    }

    private boolean isNotCreditcardPayment() {
        // True unless the payment blocker is up or the top view is CardView, OfflineView or
        // DestionationUpdateView. apiActionPerformed uses it to hold back comments, messages and
        // offers while these screens are open. Returns true after teardown.
        if ( mViewStackLockSync == null)
            return true;

        mViewStackLockSync.lock();
        try {
            belroNexBaseView current = mViewStack.size() > 0 ? mViewStack.get(mViewStack.size() - 1) : null;
            return mPaymentBlocker == null && ( !(current instanceof CardView) && !(current instanceof OfflineView) && !(current instanceof DestionationUpdateView));
        }
        catch (Exception e ) {
            e.printStackTrace();
        }
        finally {
            if ( mViewStackLockSync != null)
                mViewStackLockSync.unlock();
        }

        return true;
    }

    private boolean isMessageNotificationVisible() {		
        // True when the top view is a message notification or a message response.
        if (mViewStackLockSync == null) {
            return false;
        }

        mViewStackLockSync.lock();

        try {
            belroNexBaseView current = mViewStack.size() > 0 ? mViewStack.get(mViewStack.size() - 1) : null;
            return  current instanceof MessageNotificationView || 
                    current instanceof MessageResponseView;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mViewStackLockSync != null) {
                mViewStackLockSync.unlock();
            }
        }

        return false;
    }

    private void apiActionPerformedResponse( APIResponse<?> data ) {
        // Only Driver replies are processed. The executor check stops work once stop has shut the
        // executor down.
        if(data != null && data.getResponse() instanceof Driver) {
            if(mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated()) return;
            // Submitted to the single-thread executor, so replies are handled in arrival order and
            // never in parallel.
            mExecutorService.submit(new WeakRunnable<belroNexActivity>(belroNexActivity.this, data) {
                @Override public void run() {
                    try {
                        APIResponse<?> data = (APIResponse<?>) mData;
                        // Two syncs in flight can answer out of order; a reply older than the one
                        // held is dropped, as HomeView drops it, so a stale one cannot undo a panic.
                        Driver held = mParent.get().mCurrentResponse;
                        long time = ((Driver) data.getResponse()).getTimestamp();
                        // Example: while holding a reply stamped 500, one stamped 480 is dropped
                        // and one stamped 520 is kept. A reply stamped 0 is never dropped, and
                        // neither is any reply while nothing is held yet.
                        if (held != null && time > 0 && time < held.getTimestamp()) return;
                        // Runs before the field is replaced, because it compares the old status
                        // with the new one.
                        mParent.get().reportLoginLogout((Driver) data.getResponse());
                        mParent.get().mCurrentResponse = (Driver) data.getResponse();

                        // apiActionPerformed reads mCurrentResponse, so the field is set first.
                        mParent.get().apiActionPerformed();

                        // Zone accuracy is tracked only when control zones are off and the reply's
                        // request carried a location.
                        if (ClientConfig.getInstance().getControlZones() == false) {
                            Request request = data.getRequest();
                            if(request != null) {
                                mParent.get().updateZoneAccuracy(belroNexActivity.this.mCurrentResponse.getZones(), request.getLocation());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void updateZoneAccuracy(Zone[] zones, Location loc) {
        // Posted to the worker handler so mZoneAccuracies is only touched from that one thread. A
        // missing location skips the update.
        if (loc == null) {
            return;
        }
        getWorkeHandler().post(new WeakRunnable<belroNexActivity>(belroNexActivity.this) {
            @Override
            public void run() {
                mParent.get().updateZoneAccuracyInternal(zones, loc);
            }
        });
    }

    /**
     * Here mZones is the parameter holding the latest reply's zones, not the static cache. Zones
     * still present average in the new accuracy, zones left are reported and dropped, and new
     * zones start at the current accuracy. Example: zone 7 tracked at 20 m with a 10 m reading
     * becomes 15 m. When 7 is missing from the next reply, (7, its title, 15) is reported and
     * removed.
     */
    private void updateZoneAccuracyInternal(Zone[] mZones, Location location) {
        {
            AppAnalytics ap = getAppAnalytics();
            // Without analytics, nothing is tracked.
            if (ap == null)
                return;

            // Current zone ids, for constant-time membership checks in the loop below.
            HashMap<Integer, Zone> visitedZones = new HashMap<>();
            for (Zone z : mZones) {
                visitedZones.put(z.getID(), z);
            }
            ArrayList<Integer> deleteKeys = new ArrayList<>();
            for (ZoneAccuracy z : mZoneAccuracies.values()) {
                Integer key = z.getID();
                ZoneAccuracy accuracy = mZoneAccuracies.get(key);
                if (accuracy == null)
                    continue;
                if (visitedZones.containsKey(key)) {
                    accuracy.setAccuracy(((accuracy.getAccuracy() + location.getAccuracy()) / 2));
                } else {
                    ap.zoneAccuracy(accuracy.getID(), accuracy.getRef(), accuracy.getAccuracy());
                    deleteKeys.add(key);
                }
            }
            // zones left are removed after the loop so the map is not changed while it is iterated
            for (Integer key : deleteKeys) {
                mZoneAccuracies.remove(key);
            }

            for (Zone z : mZones) {
                Integer key = z.getID();
                if (!mZoneAccuracies.containsKey(key))
                    mZoneAccuracies.put(key, new ZoneAccuracy(z.getID(), z.getTitle(), location.getAccuracy()));
            }
        }
    }

    private void reportLoginLogout(Driver mCurrentResponse)
    {
        // Mirrors status changes to the PIM device, but only between two known statuses that are
        // both not Booked: Online logs in and any other status logs out. Examples: Offline to
        // Online logs in, Online to Offline logs out, Online to Booked does nothing, and the very
        // first reply does nothing.
        if(PushedConfig().getPIM() != null)
        {
            if(this.mCurrentResponse != null && this.mCurrentResponse.getStatus() != mCurrentResponse.getStatus()
                    && this.mCurrentResponse.getStatus() != DriverStatus.Booked && mCurrentResponse.getStatus() != DriverStatus.Booked)
            {
                if(mCurrentResponse.getStatus() == DriverStatus.Online)
                {
                    PIMManager.getInstance().login(PushedConfig.getInstance().getPIMData());
                }
                else
                {
                    PIMManager.getInstance().logout();
                }
            }
        }
    }

    @Override
    public void apiActionPerformed() {
        if (mStoppingApplication)
            return;
        // DriverStats follows every status update.
        if (DriverStats.getInstance() != null)
            DriverStats.getInstance().update(mCurrentResponse.getStatus());
        if (belroNexMeterManager.getInstance() != null) {
            // In meter modes 2 and 3, a disconnected meter blocks all the handling below; only the
            // current view is refreshed.
            if (PushedConfig() != null && PushedConfig().isMeter() && (PushedConfig().getMeterEnabled() == 2 || PushedConfig().getMeterEnabled() == 3)) {
                if (belroNexMeterManager.getInstance().getStatus() != belroNexMeterConnectionStatus.CONNECTED) {
                    updateCurrentView();
                    return;
                }
            }
        }
        Driver result = mCurrentResponse;
        if (mRoofLight != null) {
            // The rooflight follows the status on every reply; getRoofLightTurnOff decides when it
            // stays open.
            if (getRoofLightTurnOff(result.getRooflighPenaltyAction())) {
                mRoofLight.close();
            } else {
                mRoofLight.open();
            }
        }

        if (mStatusProvider != null) {
            // An online driver whose status provider is not connected is put on ShortBreak
            // offline.
            if (isOnline() && !mStatusProvider.isConnected() && API() != null) {
                API().offline(DriverStatusOfflineReason.ShortBreak, 0, 0, 0, true, 0, null);
            }
        }

        // The server can ask for logs; a silent ACRA report sends them without crashing.
        if (result.getSendLog()) {
            ACRA.getErrorReporter().handleSilentException(new Exception("Forced exception for log reporting"));
        }

        // Offer-read and panic state are updated before any screen change.
        updateNewOffers();
        updatePanic();

        if (mService != null && !mService.API().isStoped()) {
            // Online or Offline means no booking is active any more, so any active booking is
            // cleared and the stack returns home.
            if (result.getStatus() == DriverStatus.Offline || result.getStatus() == DriverStatus.Online)
                ensureActiveNotVisible(null, mActiveBooking != null ? mActiveBooking.getID() : 0);
            // Evaluated once, so every branch below agrees on whether a payment screen is open.
            boolean card = isNotCreditcardPayment();
            // A Booked reply flagged reload goes straight to processBooking, ahead of comments and
            // messages.
            if (result.getStatus() == DriverStatus.Booked && result.getBooking() != null && result.getBooking().getReload()) {
                processBooking(result);
                return;
            } else if (result.getStatus() == DriverStatus.Offline || (result.getStatus() == DriverStatus.Booked && (result.getOffers() == null || result.getOffers().length <= 0))) {
                ensureOfferNotVisible();
            }
            if (card && result.getComment() != null) {
                // A new comment wins over messages and status handling for this reply.
                if (showCommentView(result.getComment())) {
                    startActivity();
                    updateHome(mCurrentResponse);
                    return;
                }
            }
            if (card && result.getMessages() != null) {
                ArrayList<com.belroNex.API.Entities.Message> messagesList = new ArrayList<>();
                for (com.belroNex.API.Entities.Message m : result.getMessages()) {
                    // Only NOTICE and INFO messages, in any letter case, become notifications
                    // here.
                    if (m.getType().compareToIgnoreCase("NOTICE") == 0 || m.getType().compareToIgnoreCase("INFO") == 0) {
                        messagesList.add(m);
                    }
                }
                if (messagesList.size() > 0) {
                    com.belroNex.API.Entities.Message[] messages = new com.belroNex.API.Entities.Message[messagesList.size()];
                    messagesList.toArray(messages);
                    if (showNotificationMessage(messages)) {
                        // With focus suppression on, a booked driver's screen is not pulled
                        // forward for a message, but the message view is still shown.
                        if (!ClientConfig.getInstance().getFocusSuppress() || !isBooked()) {
                            startActivity();
                        }
                        updateHome(mCurrentResponse);
                        return;
                    }
                }
            }
            // Offline only refreshes the view and PIM. Booked shows offers if there are any, else
            // the booking. Other statuses update PIM and show offers unless a payment screen is
            // open.
            switch (result.getStatus()) {
                case Offline:
                    updateCurrentView();
                    if (PIMManager.getInstance() != null)
                        PIMManager.getInstance().onChangeState(getState());
                    break;
                case Booked:
                    Offer[] offers = result.getOffers();
                    if (offers != null && offers.length > 0) {
                        processOffers(result);
                    } else {
                        processBooking(result);
                    }
                    break;
                default:
                    if (PIMManager.getInstance() != null)
                        PIMManager.getInstance().onChangeState(getState());
                    if (card)
                        processOffers(result);
                    break;
            }
        }
    }

    private boolean getRoofLightTurnOff(RooflighAction rooflighPenaltyAction) {
        // Returns false, keeping the light open, in three cases: offline for a penalty when the
        // penalty action is TurnOn, online, or booked on an arrived booking when the arrive action
        // is TurnOn. Every other case closes it, for example Booked before arrival.
        if (mCurrentResponse.getStatus() == DriverStatus.Offline && mCurrentResponse.getReason() == DriverStatusOfflineReason.Penalty && rooflighPenaltyAction == RooflighAction.TurnOn)
            return false;
        if (mCurrentResponse.getStatus() == DriverStatus.Online)
            return false;
        if (mCurrentResponse.getStatus() == DriverStatus.Booked && PushedConfig().getRooflighArriveAction() == RooflighAction.TurnOn && isBookingArrived())
            return false;

        return true;
    }

    private boolean isBookingArrived() {
        // Compares the booking's status string with ARRIVED, ignoring case.
        if (mCurrentResponse.getBooking() == null)
            return false;
        return Booking.Status.ARRIVED.name().equalsIgnoreCase(mCurrentResponse.getBooking().getStatus());
    }

    private void processBooking(Driver result) {
        // Adopts the booking from a Booked reply and decides how to show it. Under the booking
        // lock, a booking with the same id and status and no reload is equal and not updated. The
        // same id and status with reload, a new status, or a different or missing current booking
        // all count as updated. Only a booking that is not equal replaces mActiveBooking.
        // Completed bookings are then closed, while updated ones, or ones whose view is not
        // stacked, are shown.
        Booking booking = result.getBooking();
        if (booking != null) {
            // Any SMS attached to the booking is sent before anything else.
            if (booking.getSms() != null)
                booking.getSms().send(belroNexActivity.this);
            boolean updated = false;
            boolean equal = false;
            try {
                mActiveBookingLock.lock();
                if (mActiveBooking != null && booking.getID() == mActiveBooking.getID()) {
                    String newStatus = booking.getStatus();
                    String oldStatus = mActiveBooking.getStatus();
                    // Status strings are compared ignoring case.
                    if (newStatus.compareToIgnoreCase(oldStatus) == 0) {

                        if (!booking.getReload()) {
                            updated = false;
                            equal = true;
                        } else {
                            updated = true;
                        }
                    } else {
                        updated = true;
                    }
                } else {
                    updated = true;
                }
                if (!equal) {
                    // A new or changed booking clears the completed flag and drops the old
                    // channel, so getBookingChannel builds one for this booking. It also carries
                    // over the arrived location held so far.
                    mCompleted = false;
                    clearBookingChannel();
                    if (mActiveBooking != null) {
                        booking.setArrivedLocation(mActiveBooking.getArrivedLocation());
                    }
                    mActiveBooking = booking;
                    mLastActiveBooking = mActiveBooking;
                    // Lets showBookingForm start a fresh detail load for the new booking.
                    mLoadingDetails.set(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleException(e);
            } finally {
                mActiveBookingLock.unlock();
            }
            updateBookingStatusAlert(booking);
            boolean activeBooking = isActiveBookingVisible();
            // A booking completed by status, by the local database, or cancelled within the last
            // 15 s closes the booking view instead of showing it.
            if (BookingStatus.COMPLETED.name().equalsIgnoreCase(booking.getStatus()) || isBookingCompeleted(booking)) {
                ensureActiveNotVisible(null, mActiveBooking != null ? mActiveBooking.getID() : 0);
            } else if (updated || !activeBooking) {
                // If the booking view is already stacked and the meter view is on top, or a screen
                // disabled the meter timer, details are reloaded into it without bringing it
                // forward. Otherwise showBookingForm brings it up.
                if (activeBooking && (isMeterActiveView() || getDisableShowMeterTimer())) {
                    loadBookingsDetails(booking, ViewFactory.getInstance().getView(ActiveBookingView.class), mCompleted, booking.getReload(), 0, null);
                } else {
                    showBookingForm(mActiveBooking, equal, booking.getReload(), mCompleted);
                }
            }
        }
    }

    private void processOffers(Driver result) {

        // Picks the offer to prompt. Sorting puts non-JOB workflow types first and, within one
        // type, higher ids first. Example: JOB 5, JOB 9 and a non-JOB 3 sort to 3, 9, 5. The first
        // offer with the prompt flag wins. The same offer as mActiveOffer only re-shows its view,
        // while a new one beeps, starts the timeout, shows the notification and brings the app
        // forward.
        Offer[] offers = result.getOffers();
        if (offers != null && offers.length > 0) {
            // Arrays.asList is backed by the array, so this sorts offers in place for the loop
            // below.
            Collections.sort(Arrays.asList(offers), new Comparator<Offer>() {
                @Override
                public int compare(Offer a, Offer b) {
                    if (a.getWorkflow().getType().equalsIgnoreCase(b.getWorkflow().getType())) {
                        if (a.getID() < b.getID())
                            return 1;
                        else if (a.getID() > b.getID())
                            return -1;
                        else
                            return 0;
                    }
                    return (a.getWorkflow().getType().equalsIgnoreCase("JOB")) ? 1 : -1;
                }
            });
            Offer offer = null;
            for (Offer o : offers) {
                if (o.getPrompt()) {
                    offer = o;
                    break;
                }
            }
            if (offer != null) {
                // Same offer means the same workflow type and the same booking id as the active
                // one; every null check must pass for it to count.
                boolean equal = (mActiveOffer != null && offer.getWorkflow() != null && mActiveOffer.getWorkflow() != null && offer.getWorkflow().getType().equals(mActiveOffer.getWorkflow().getType()) && offer.getBooking() != null && mActiveOffer.getBooking() != null && offer.getBooking().getID() == mActiveOffer.getBooking().getID());

                if (!equal) {
                    startAlertJob();
                    mActiveOffer = offer;
                    startOfferNoAction();
                    showOfferNotificationView(mActiveOffer);
                    startActivity();
                } else {
                    ensureOfferVisible();
                }
            } else
                mActiveOffer = null;
        } else
            mActiveOffer = null;
        // With no offer to prompt, any offer notification is closed and the view refreshed.
        if (mActiveOffer == null) {
            ensureOfferNotVisible();
            updateCurrentView();
        }

    }

    private boolean isOfferVisible() {
        // True when the top view is OfferNotificationView. With an empty stack the lookup throws,
        // is caught, and false is returned.
        if (mViewStackLockSync == null)
            return false;
        mViewStackLockSync.lock();
        try {
            belroNexBaseView current = mViewStack.get(mViewStack.size() - 1);
            return current instanceof OfferNotificationView;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mViewStackLockSync == null)
                return false;
            mViewStackLockSync.unlock();
        }
        return false;
    }

    private void ensureOfferVisible() {
        if (!isOfferVisible()) {
            showOfferNotificationView(mActiveOffer);
        }
    }

    public void startOfferNoAction() {
        // Restarts the offer timeout. The timeout is in seconds, so 30 posts the no-action call
        // after 30000 ms.
        stopOfferNoAction();
        if (mActiveOffer != null)
            mOfferNoActionHandler.postDelayed(mOfferNoAction, mActiveOffer.getTimeout() * 1000);
    }

    public void stopOfferNoAction() {
        if (mOfferNoActionHandler != null && mOfferNoAction != null)
            mOfferNoActionHandler.removeCallbacks(mOfferNoAction);
    }

    private void noOfferNotification() {
        // Only sent while an offer is active and the service is bound.
        if (mActiveOffer != null && mService != null) {
            mService.API().noAction(mActiveOffer.getID(), 0, 0, new WeakResponseRunnable<Driver, belroNexActivity>(belroNexActivity.this) {
                @Override
                public void run(APIResponse<Driver> result) {
                    mParent.get().noActionResponse(result);
                }
            });
        }
    }

    private void noActionResponse(APIResponse<Driver> result) {
        // A missing or failed reply shows an error; the active offer is dropped either way.
        if (result == null || (result != null && !result.succeded())) {
            showError(result);
        }
        mActiveOffer = null;
    }

    private void startAlertJob() {
        // Refills the job alert to 8 beeps. The running state is read before the refill: a thread
        // that is still beeping just continues with the new count, otherwise a new thread starts.
        mJobSoundLock.lock();
        boolean notPlaying = mPlayJobSound <= 0;
        try {
            mPlayJobSound = JOB_ALERTS;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mJobSoundLock.unlock();
        }
        if (!notPlaying) {
            return;
        }
        // The loop beeps, sleeps 2 s and decrements under the lock. It ends when stopAlertJob sets
        // 0 or the count runs out.
        new Thread() {
            @Override
            public void run() {
                try {
                    while (mPlayJobSound > 0) {
                        if (mService != null)
                            mService.AlertManager().alert("beep", 500, 200);
                        Thread.sleep(2 * 1000);
                        mJobSoundLock.lock();
                        try {
                            mPlayJobSound--;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mJobSoundLock.unlock();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }
                .start();
    }

    private void stopAlertJob() {
        mJobSoundLock.lock();
        try {
            // Zero ends the beeping after the current 2 s sleep.
            mPlayJobSound = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mJobSoundLock.unlock();
        }
    }

    public <E extends belroNexBaseView> void ensureActiveNotVisible(Class<? extends E> forceClose, int broker_booking_id) {
        // Closes the active booking. broker_booking_id 0 clears any active booking, any other
        // value only the booking with that id. The view to leave is the visible booking view, else
        // an instance of forceClose, else the top view, and the stack returns to HomeView. The
        // meter and PIM data are stopped and cleared on every call, even when no booking was
        // cleared.
        setOrientation(getOrientation());
        if (mViewStackLockSync == null)
            return;
        mViewStackLockSync.lock();
        ActiveBookingView abv = null;
        belroNexBaseView current = null;
        try {
            abv = ViewFactory.getInstance().getView(ActiveBookingView.class, false);
            // Only a visible booking view is taken as the view to leave; its popup flag is cleared
            // so the return home removes it.
            if (abv != null && abv.getVisibility() == View.VISIBLE) {
                abv.setPopup(false);
                current = abv;
            }
        } catch (Exception e) {
            e.printStackTrace();
            current = null;
        } finally {
            if (mViewStackLockSync == null)
                return;
            mViewStackLockSync.unlock();
        }

        mActiveBookingLock.lock();
        try {
            if (shouldClearBooking(broker_booking_id)) {
                System.out.println("CLEAR BOOKING =====");
                // A completed booking is left in the view; any other booking is cleared there
                // first.
                if (!isBookingCompeleted(mActiveBooking))
                    abv.clearBooking();
                if (current == null && forceClose != null)
                    current = ViewFactory.getInstance().getView(forceClose);
                if (current == null)
                    current = mViewStack.get(mViewStack.size() - 1);
                showPreviousView(HomeView.class, current.getClass());
                // View clearing and the GPS interval change happen on the UI thread; the interval
                // arguments are passed to GPS unchanged.
                runOnUiThread(new WeakRunnable<belroNexActivity>(belroNexActivity.this, abv) {
                    @Override
                    public void run() {
                        mParent.get().GPS().setUpdateInterval(1000, 10);
                        if (mData != null) {
                            ((ActiveBookingView) mData).clear();
                            ActiveBookingOptionsView abov = ViewFactory.getInstance().getView(ActiveBookingOptionsView.class, false);
                            if (abov != null) {
                                abov.clear();
                            }
                        }
                    }
                });
                // Completion is marked, and the channel and the booking are dropped, while the
                // lock is still held.
                mCompleted = true;
                clearBookingChannel();
                mActiveBooking = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mActiveBookingLock.unlock();
        }

        if (getMeter() != null)
            getMeter().Stop();
        if (belroNexMeterManager.getInstance() != null) {
            belroNexMeterManager.getInstance().clearData();
        }
        if (PIMManager.getInstance() != null) {
            PIMManager.getInstance().clearData();
        }
    }

    private boolean shouldClearBooking(int broker_booking_id) {
        // Examples with active booking 42: id 0 clears it, 42 clears it, 43 does not. With no
        // active booking, nothing is cleared.
        return mActiveBooking != null && (broker_booking_id == 0 || mActiveBooking.getID() == broker_booking_id);
    }

    private void clearOfferNotificationView() {
        // Removes both offer views from the stack without a transition and hides them, then stops
        // the alert beeps and the offer timeout.
        if (mViewStackLockSync == null)
            return;
        mViewStackLockSync.lock();
        try {
            belroNexBaseView current = ViewFactory.getInstance().getView(OfferNotificationView.class);
            if (current != null) {
                current.setPopup(false);
                current.setVisibility(View.GONE);
                mViewStack.remove(current);
            }
            current = ViewFactory.getInstance().getView(OfferView.class);
            if (current != null) {
                current.setPopup(false);
                current.setVisibility(View.GONE);
                mViewStack.remove(current);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mViewStackLockSync == null)
                return;
            mViewStackLockSync.unlock();
        }
        stopAlertJob();
        stopOfferNoAction();
    }

    /**
     * Holds the arguments of showPreviousView(type, fromType, endCallback) so they can be carried
     * into the posted WeakRunnable.
     *
     * Records a move back from one view type to another, with a callback to run when it ends.
     */
    static class PreviousView<T extends belroNexBaseView, V extends belroNexBaseView> {
        Class<T> toType;
        Class<V> fromType;
        Runnable endCallback;

        public PreviousView(Class<T> toType, Class<V> fromType,
                            Runnable endCallback) {
            this.toType = toType;
            this.fromType = fromType;
            this.endCallback = endCallback;
        }
    }

    /**
     * Holds the arguments of showPreviousView(fromType, endCallback) for the posted WeakRunnable.
     *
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
     * Holds the arguments of setVisibleView so they can be carried into the posted WeakRunnable.
     *
     * Parameters for a pending view change: target type, popup flags, callbacks and transition
     * choice.
     */
    static class ShowView<T extends belroNexBaseView> {
        Class<T> viewType;
        boolean popup, fromPopup;
        ObjectRunnable<T> runable, showRunable;
        boolean switchTransition;

        public ShowView(Class<T> viewType, boolean popup, boolean fromPopup,
                        ObjectRunnable<T> runable, ObjectRunnable<T> showRunable,
                        boolean switchTransition) {
            this.viewType = viewType;
            this.popup = popup;
            this.fromPopup = fromPopup;
            this.runable = runable;
            this.showRunable = showRunable;
            this.switchTransition = switchTransition;
        }
    }

    private void ensureOfferNotVisible() {
        // If the offer notification is visible, returns from it to the screen that fits. That is
        // HomeView with no booking, the meter view when the booking is metered and the meter is
        // available, else the booking view. The active offer, beeps and timeout are cleared in
        // every case.
        if (mViewStackLockSync == null) {
            return;
        }

        belroNexBaseView oldView = null;
        mViewStackLockSync.lock();
        try {
            try {
                oldView = ViewFactory.getInstance().getView(
                        OfferNotificationView.class, false);
                if (oldView != null
                        && oldView.getVisibility() == View.VISIBLE) {
                    // The popup flag is cleared so showPreviousView removes the view while
                    // returning.
                    oldView.setPopup(false);
                } else {
                    oldView = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (mViewStackLockSync == null) {
                return;
            }
            mViewStackLockSync.unlock();
        }
        if (oldView != null) {
            boolean meterable = false;
            if (mActiveBooking != null && mActiveBooking.getMeterEnabled()) {
                ActiveBookingView v = ViewFactory.getInstance().getView(
                        ActiveBookingView.class, false);
                if (v != null) {
                    meterable = v.isMeterAvailable();
                }
            }
            showPreviousView(
                    mActiveBooking == null ? HomeView.class : meterable ? ActiveBookingMeterView.class
                            : ActiveBookingView.class, oldView.getClass());

        }
        mActiveOffer = null;
        stopAlertJob();
        stopOfferNoAction();
    }

    private void updateCurrentView() {
        // Refreshes the top view from mCurrentResponse. HomeView is updated on the calling thread;
        // OffersOldView and HomeOptionsView updates are posted to the UI thread.
        belroNexBaseView cc = null;
        if (mViewStack.size() > 0) {
            cc = mViewStack.get(mViewStack.size() - 1);
        }
        if (cc != null) {
            if (cc instanceof HomeView) {
                ((HomeView) cc).setResponse(mCurrentResponse);
            } else if (cc instanceof OffersOldView) {
                runOnUiThread(new WeakRunnable<belroNexActivity>(this, cc) {

                    @Override
                    public void run() {
                        ((OffersOldView) mData).updateReload();
                    }
                });
            } else if (cc instanceof HomeOptionsView) {
                runOnUiThread(new WeakRunnable<belroNexActivity>(this, cc) {
                    @Override
                    public void run() {
                        if (mParent.get().mCurrentResponse != null) {
                            ((HomeOptionsView) mData).setStatus(
                                    mParent.get().mCurrentResponse.getStatus(),
                                    mParent.get().mCurrentResponse
                                            .getActiveDestinationRequest());
                        }
                    }

                });
            }
        }

    }

    public void clearCurrentOffer() {
        stopAlertJob();
        mActiveOffer = null;
    }

    public void logout() {
        // Sends a login with the saved credentials, then runs ensureAuthentication without
        // clearing the stack. An empty username or password skips the login call.
        final String login = mConfiguration.getUsername();
        final String pass = mConfiguration.getPassword();
        final String vehicle = mConfiguration.getVehicle();
        final String provider = mConfiguration.getCardProvider();
        final int etag = mConfiguration.getCardEtag();
        try {
            if (login.length() != 0 && pass.length() != 0) {
                if (mService != null) {
                    mService.API().Login(login, pass,
                            vehicle, provider, etag, false, 0, null);
                }
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
        }
        ensureAuthentication(false);
    }

    private void clearViewStack() {
        // The container is emptied even after the lock is gone; the stack and the ViewFactory's
        // views are cleared under the lock.
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
        if (mViewStackLockSync == null) {
            return;
        }
        mViewStackLockSync.lock();
        try {
            mViewStack.clear();
            ViewFactory.getInstance().clearViews();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mViewStackLockSync == null) {
                return;
            }
            mViewStackLockSync.unlock();
        }
    }

    public void addView(belroNexBaseView kid) {
        if (mContainer != null) {
            mContainer.addView(kid);
        }
    }

    public void removeNotification(final belroNexBaseNotificationView view) {
        // Posted on the container so the removal runs on the UI thread after any adds posted
        // earlier. The container is hidden once it becomes empty.
        mNotifierContainer.post(new WeakRunnable<belroNexActivity>(this, view) {

            @Override
            public void run() {
                if (mData != null) {
                    if (mParent.get().mNotifierContainer != null) {
                        mParent.get().mNotifierContainer.removeView((belroNexBaseNotificationView) mData);
                        mParent.get().adjustNotifier();
                        mParent.get().mNotifierContainer.postInvalidate();
                    }
                }
            }
        });
    }

    private void adjustNotifier() {
        // The container takes no room when it has no children.
        if (mNotifierContainer != null) {
            mNotifierContainer.setVisibility(mNotifierContainer.getChildCount() == 0 ? View.GONE
                    : View.VISIBLE);
        }
    }

    public void addNotification(final belroNexBaseNotificationView view) {
        if (mNotifierContainer != null) {
            // Posted on the container, so callers on any thread can add notifications.
            mNotifierContainer.post(new WeakRunnable<belroNexActivity>(this, view) {

                @Override
                public void run() {
                    mParent.get().addNotificationInternal((belroNexBaseNotificationView) mData);
                }
            });
        }
    }

    private void addNotificationInternal(belroNexBaseNotificationView view) {
        // A view that is already attached is skipped, so repeated show calls add it only once.
        if (view == null || view.getParent() != null) {
            return;
        }
        if (mNotifierContainer != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // Full width, pinned to both sides of the container.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Ids start at 10000 plus the current child count. For example, with two children
            // (10000 and 10001) the new view gets 10002 and is placed BELOW the child at index 0,
            // the most recently inserted one.
            int child = 10000 + mNotifierContainer.getChildCount();
            view.setId(child);
            if (mNotifierContainer.getChildCount() > 0) {
                params.addRule(RelativeLayout.BELOW, mNotifierContainer.getChildAt(0).getId());
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            // In landscape, a view that fills space is pinned to the bottom and appended last.
            // Otherwise it is inserted at index 0, which makes the newest view first.
            int index = 0;
            if (PushedConfig.getInstance().getOrientation() == Orientation.LANDSCAPE
                    && view.fillsSpace()) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                index = mNotifierContainer.getChildCount();
            }

            mNotifierContainer.addView(view, index, params);
            view.setLayoutParams(params);
            adjustNotifier();
        }
    }

    /**
     * Every overload ends in the six-argument setVisibleView; flags not given are false and
     * callbacks null.
     */
    private <T extends belroNexBaseView> void setVisibleView(Class<T> type) {
        setVisibleView(type, false, false, null, null, false);
    }

    private <T extends belroNexBaseView> void setVisibleView(Class<T> type,
                                                           boolean fromPopup) {
        setVisibleView(type, false, fromPopup, null, null, false);
    }

    private <T extends belroNexBaseView> void setVisibleView(Class<T> type,
                                                           ObjectRunnable<T> runable) {
        setVisibleView(type, false, false, runable, null, false);
    }

    private <T extends belroNexBaseView> void setVisibleView(Class<T> type,
                                                           boolean popup, ObjectRunnable<T> runable) {
        setVisibleView(type, popup, false, runable, null, false);
    }

    private <T extends belroNexBaseView> void setVisibleView(Class<T> type,
                                                           boolean popup, boolean fromPopup,
                                                           ObjectRunnable<T> runable) {
        setVisibleView(type, popup, fromPopup, runable, null, false);
    }

    private <T extends belroNexBaseView> void setVisibleView(Class<T> type,
                                                           boolean popup, boolean fromPopup,
                                                           ObjectRunnable<T> runable, boolean switchTransition) {
        setVisibleView(type, popup, fromPopup, runable, null, switchTransition);
    }

    private <T extends belroNexBaseView> void setVisibleView(Class<T> type,
                                                           boolean popup, boolean fromPopup,
                                                           ObjectRunnable<T> runable, ObjectRunnable<T> showRunable,
                                                           boolean switchTransition) {
        // Callable from any thread. The arguments are packed into ShowView, the change runs on the
        // UI thread, and the activity is held weakly.
        runOnUiThread(new WeakRunnable<belroNexActivity>(this, new ShowView<T>(
                type, popup, fromPopup, runable, showRunable, switchTransition)) {

            @Override
            public void run() {
                ShowView<T> data = (ShowView<T>) mData;
                mParent.get().setVisibleViewUI(data.viewType, data.popup,
                        data.fromPopup, data.runable, data.showRunable,
                        data.switchTransition);
            }

        });

    }

    /**
     * Places a view of the given type in the stack. The view is initialised and filled by runable
     * before placement. A non-popup view opened over a popup without fromPopup goes just below
     * that popup and stays hidden, and so does a popup of lower priority than the popup on top.
     * Otherwise the view moves to the top and is shown, showRunable runs, the old top is hidden,
     * and front and back are called. An exception in any callback is reported and does not stop
     * the change.
     */
    private <T extends belroNexBaseView> void setVisibleViewUI(Class<T> type,
                                                             boolean popup, boolean fromPopup,
                                                             ObjectRunnable<T> runable, ObjectRunnable<T> showRunable,
                                                             boolean switchTransition) {
        if (mViewStackLockSync == null) {
            return;
        }
        mViewStackLockSync.lock();
        try {
            belroNexBaseView currentTop = null;
            belroNexBaseView newView = ViewFactory.getInstance().getView(type);
            if (newView != null) {
                try {
                    // Initialising and filling happen before placement, even when the view ends up
                    // below the top.
                    newView.initialize();
                } catch (Exception e) {
                    e.printStackTrace();
                    ACRA.getErrorReporter().handleException(e);
                }
                if (runable != null) {
                    try {
                        ((ObjectRunnable) runable).run(newView);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
                if (mViewStack.size() > 0) {
                    currentTop = mViewStack.get(mViewStack.size() - 1);
                }
                boolean placeOnTop = true;
                newView.setPopup(popup);
                if ((currentTop != null && currentTop != newView)) {
                    try {
                        // The old top is stopped before placement is decided, whatever the
                        // placement turns out to be.
                        currentTop.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ACRA.getErrorReporter().handleException(e);
                    }
                    // Example: an offer notification (a popup) is on top and SettingsView is
                    // requested. Settings goes under the notification, which stays visible.
                    // fromPopup lets a view opened from the popup go above it.
                    if (currentTop.isPopup() && !fromPopup && !newView.isPopup()) {
                        mViewStack.remove(newView);
                        // After the remove, size - 1 is the slot right under the current top. If
                        // currentTop is the only entry, the new view ends up at the bottom.
                        mViewStack.add(mViewStack.size() - 1, newView);
                        placeOnTop = false;
                    }
                }
                // a popup of lower priority goes below the popup currently on top
                if (popup && (currentTop != null && currentTop != newView && currentTop.isPopup())
                        && newView.getPrioriy() < currentTop.getPrioriy()) {
                    mViewStack.remove(newView);
                    mViewStack.add(mViewStack.size() - 1, newView);
                    placeOnTop = false;
                }
                // When the requested view is already the visible top, nothing moves; only runable
                // has run.
                if (placeOnTop && (currentTop == null || (currentTop.getId() != newView.getId() || newView.getVisibility() != View.VISIBLE))) {
                    closeOptionsMenu();
                    newView.requestFocus();
                    // Remove then add moves an existing entry to the top instead of duplicating
                    // it.
                    mViewStack.remove(newView);
                    mViewStack.add(newView);
                    // Order: the new view is made visible and filled by showRunable, the old top
                    // is hidden, then front is called on the new view and back on the old one.
                    newView.setVisibility(View.VISIBLE);
                    if (showRunable != null) {
                        try {
                            ((ObjectRunnable) showRunable).run(newView);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                    if (currentTop != null) {
                        currentTop.setVisibility(View.GONE);
                    }
                    try {
                        newView.front();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ACRA.getErrorReporter().handleException(e);
                    }
                    if (currentTop != null) {
                        try {
                            currentTop.back();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                    newView.invalidate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        } finally {
            if (mViewStackLockSync == null) {
                return;
            }
            mViewStackLockSync.unlock();
        }
    }

    public <T extends belroNexBaseView, V extends belroNexBaseView> void showPreviousView(
            Class<? extends T> type, Class<V> fromType) {
        showPreviousView(type, fromType, null);
    }

    public <T extends belroNexBaseView, V extends belroNexBaseView> void showPreviousView(
            Class<T> type, Class<V> fromType, Runnable endCallback) {
        // Posts the return to the UI thread, with the arguments packed into PreviousView.
        runOnUiThread(new WeakRunnable<belroNexActivity>(this, new PreviousView<T, V>(type,
                fromType, endCallback)) {
            @Override
            public void run() {
                PreviousView<T, V> data = (PreviousView<T, V>) mData;
                mParent.get().showPreviousViewUI(data.toType, data.fromType,
                        data.endCallback);
            }

        });

    }

    private <T extends belroNexBaseView, V extends belroNexBaseView> void showPreviousViewUI(
            Class<T> type, Class<V> fromType, Runnable endCallback) {
        if (mViewStackLockSync == null) {
            return;
        }
        mViewStackLockSync.lock();
        try {
            boolean showCurrent = true;
            belroNexBaseView cc = null;
            belroNexBaseView oc = ViewFactory.getInstance().getView(type);
            final belroNexBaseView hc = ViewFactory.getInstance().getView(
                    fromType);
            if (oc != null) {
                if (mViewStack.size() > 1) {
                    cc = mViewStack.get(mViewStack.size() - 1);
                    for (int i = mViewStack.size() - 1; i > 0; i--) {
                        belroNexBaseView item = mViewStack.get(i);
                        if (oc == item) {
                            break;
                        }
                        if ((item.getId() == cc.getId() && hc.getId() == cc
                                .getId()) || !item.isPopup()) {
                            mViewStack.remove(i);
                        }
                    }
                }
                // The view being left is stopped unless it is the target itself.
                if (cc != null && cc != oc) {
                    try {
                        cc.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
                if (mViewStack.size() > 0) {
                    // After popping, the real top decides what is shown.
                    oc = mViewStack.get(mViewStack.size() - 1);
                }
                showCurrent = oc != null && oc.getVisibility() != View.VISIBLE;
                if (showCurrent) {
                    closeOptionsMenu();
                    oc.requestFocus();
                    oc.setVisibility(View.VISIBLE);
                    if (cc != null)
                        cc.setVisibility(View.GONE);
                    if (endCallback != null) {
                        try {
                            endCallback.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                    try {
                        oc.front();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ACRA.getErrorReporter().handleException(e);
                    }
                    if (cc != null) {
                        try {
                            cc.back();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                    oc.invalidate();
                }
            } else if (endCallback != null) {
                endCallback.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
            // The callback still runs after a failure, so callers' follow-up work is not lost.
            if (endCallback != null) {
                endCallback.run();
            }
        } finally {
            if (mViewStackLockSync == null) {
                return;
            }
            mViewStackLockSync.unlock();
        }
    }

    public <T extends belroNexBaseView> void showPreviousView(Class<T> type) {
        // The Runnable cast picks the (fromType, endCallback) overload, since a bare null would
        // match the (type, fromType) overload too.
        showPreviousView(type, (Runnable) null);
    }

    public <T extends belroNexBaseView> void showPreviousView(Class<T> fromType,
                                                             Runnable endCallback) {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this, new PreviousView2<T>(fromType,
                endCallback)) {
            @Override
            public void run() {
                PreviousView2<T> data = (PreviousView2<T>) mData;
                mParent.get().showPreviousViewUI(data.fromType, data.endCallback);
            }

        });

    }

    private <T extends belroNexBaseView> void showPreviousViewUI(Class<T> fromType,
                                                               Runnable endCallback) {
        if (mViewStackLockSync == null) {
            return;
        }
        mViewStackLockSync.lock();
        try {

            final belroNexBaseView hc = ViewFactory.getInstance().getView(
                    fromType);
            if (mViewStack.size() > 1) {
                belroNexBaseView in = mViewStack.get(mViewStack.size() - 1);
                // Exact class match, so a subclass instance on top is handled as if it were lower
                // in the stack.
                if (fromType == in.getClass()) {

                    belroNexBaseView cc = mViewStack.remove(mViewStack.size() - 1);
                    belroNexBaseView cs = mViewStack
                            .get(mViewStack.size() - 1);
                    if (cc != null && cc != cs) {
                        try {
                            cc.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                    closeOptionsMenu();
                    cs.requestFocus();
                    cs.setVisibility(View.VISIBLE);
                    if (cc != null)
                        cc.setVisibility(View.GONE);
                    if (endCallback != null) {
                        try {
                            endCallback.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                    try {
                        cs.front();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ACRA.getErrorReporter().handleException(e);
                    }
                    if (cc != null) {
                        try {
                            cc.back();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                    cs.invalidate();
                } else {
                    // Removing a view that is not in the stack, or null, changes nothing.
                    mViewStack.remove(hc);
                    if (endCallback != null) {
                        try {
                            endCallback.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                    if (hc != null) {
                        try {
                            hc.back();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                }
            } else if (endCallback != null) {
                endCallback.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
            if (endCallback != null) {
                endCallback.run();
            }
        } finally {
            if (mViewStackLockSync == null) {
                return;
            }
            mViewStackLockSync.unlock();
        }
    }

    /**
     * Carries the target view and the completion callback from the request to its response.
     * clear() releases both after use, so the loader does not keep the view alive.
     *
     * Holds the arguments of a booking details load. clear drops the view and callback references,
     * and finalize calls it too.
     */
    static class BookingDetailsLoader {
        boolean reload;
        boolean completed;
        ObjectRunnable<Boolean> runnable;
        ActiveBookingView view;

        public BookingDetailsLoader(ActiveBookingView view, boolean completed, boolean reload, ObjectRunnable<Boolean> runnable) {
            this.view = view;
            this.completed = completed;
            this.reload = reload;
            this.runnable = runnable;
        }

        @Override
        protected void finalize () throws Throwable
        {
            clear();
            super.finalize();
        }

        public void clear(){
            this.view = null;
            this.runnable = null;
        }
    }

    /**
     * Bundles the showBookingForm arguments so they can travel as the data of a weak runnable.
     *
     * Parameters for showing the booking form. clear drops only the booking.
     */
    public static class ShowBookingForm {
        public Booking booking;
        public boolean sameBooking;
        public boolean reload;
        public boolean completed;

        public ShowBookingForm(Booking booking, boolean sameBooking, boolean reload, boolean completed) {
            this.booking = booking;
            this.sameBooking = sameBooking;
            this.reload = reload;
            this.completed = completed;
        }

        @Override
        protected void finalize () throws Throwable
        {
            clear();
            super.finalize();
        }

        public void clear(){
            this.booking = null;
        }
    }

    public void ensureAuthentication(boolean resetStack)
    {
        // Decides the first screen once the service connects. Login when not authenticated, or a
        // re-login from saved credentials when authenticated but no pubnub config is present.
        // Otherwise startApplication. resetStack empties the stack first on the UI thread, and
        // with no service bound the login branch is skipped.
        if(resetStack)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearViewStack();
                }
            });

        if(mService != null && !mService.API().isAuthenticated() ) {
            setVisibleView(LoginView.class, new ObjectRunnable<LoginView>() {
                @Override
                public void run(LoginView data) {
                    data.show();
                }
            });
        } else if(ClientConfig.getInstance().getPubnub() == null) {

            String uname = mConfiguration.getUsername();
            String pass = mConfiguration.getPassword();
            String vehicle = mConfiguration.getVehicle();
            String cardProvider = mConfiguration.getCardProvider();
            int cardEtag = mConfiguration.getCardEtag();

            try
            {
                // Empty saved credentials mean no login call and no screen change.
                if ( uname.length() != 0 &&
                        pass.length() != 0 &&
                        mService != null) {

                    mService.API().Login(uname, pass, vehicle, cardProvider, cardEtag, false, 0, new WeakResponseRunnable<Auth, belroNexActivity>(this) {
                        @Override
                        public void run(APIResponse<Auth> response) {
                            // Home is shown with a reset whatever the login reply says.
                            mParent.get().showHomeForm(true);
                        }
                    });
                }
            }
            catch ( Exception e )
            {
                ACRA.getErrorReporter().handleException(e);
            }
        } else {
            startApplication(null);
        }
    }

    private void reportStartupAnalytics() {

        // Sends the company, the vehicle, device versions and, when non-empty, the driver
        // reference to analytics.
        mAppAnalytics.reportCompanyId(mConfiguration.getCompanyId());
        mAppAnalytics.reportVehicleNumber(mConfiguration.getVehicle());

        boolean driverRefPresent = PushedConfig().getInstance().getDriverRef() != null && !PushedConfig().getInstance().getDriverRef().isEmpty();

        if(PushedConfig().getInstance() != null && driverRefPresent)
            mAppAnalytics.reportDriverId(PushedConfig().getInstance().getDriverRef());

        mAppAnalytics.reportDeviceVersions(getAndroidVersion(), "11.92", mConfiguration.getName());

    }

    public void startApplication(APIResponse<Auth> response)
    {
        // Second startup phase, after authentication. The client locale is applied and saved. A
        // forced theme that differs from the current one switches theme and skips the rest.
        // Otherwise stats, printer, backup-mode status, the payment device or home screen,
        // rooflight, status provider and analytics follow in that order.
        LocaleManager.getInstance(this).ensureLocale(ClientConfig.getInstance().getLocale());
        belroNexDriverPreference.getInstance().setLocale(ClientConfig.getInstance().getLocale());

        PrepaidManager.getInstance().initialize(this);
        if (PushedConfig.getInstance().getForceTheme() != 0 &&
                ThemeManager.getInstance().getTheme(this) != PushedConfig.getInstance().getForceThemeId()) {
            ThemeManager.getInstance().changeToTheme(this, PushedConfig.getInstance().getTheme());
        } else {
            // Stats come only from a login response; ensureAuthentication passes null.
            if (response != null && DriverStats.getInstance() != null)
                DriverStats.getInstance().setStats(response.getResponse().getDriving(),
                        response.getResponse().getLoggedin());

            if (belroNexDriverPreference.getInstance().getPrinter() != null)
                startPrinter(belroNexDriverPreference.getInstance().getPrinterType());

            // In backup mode the home view is marked online locally.
            if (ConnectionManager().isBackupMode())
                setOnline();

            // If a device is defined, initialize the device, otherwise start the normal flow.
            if (PushedConfig.getInstance().getPaymentDevice() != null) {

                // With a payment device, a loader appears after 10 ms while the device starts,
                // instead of the home screen being shown here.
                showLoader(com.belroNex.DriverMC.R.string.loader_default_title, 10L);
                PaymentDevice.init(this, PushedConfig.getInstance().getPaymentDevice());
            } else {
                showHomeForm(true);
                PushedConfig.getInstance().initialize(this, null);
                PushedConfig.getInstance().config();
            }

            ensureRooflight();
            ensureStatusProvider();

            reportStartupAnalytics();
        }
    }

    public void initializeMeterConnectionNotification() {
        if (belroNexMeterManager.getInstance() != null)
            mMeterConnectionNotifier = new MeterConnectionNotifier(this, belroNexMeterManager.getInstance());
    }

    public void initializePIMConnectionNotification() {
        if (PIMManager.getInstance() != null)
            mPIMConnectionNotifier = new PIMConnectionNotifier(this, PIMManager.getInstance());
    }

    public void showHomeForm() {
        showHomeForm(false);
    }

    public void showHomeForm(boolean reset) {

        // reset restarts the inactivity timer, clears the stack and starts syncing. If the screen
        // must rotate first, mLoadHomeContent defers the home view to onConfigurationChanged,
        // which calls showHomeForm without reset. The home view is filled with the latest Driver
        // reply.
        mAppAnalytics.homeScreenView();

        if (reset) {
            startUserInteraction();

            clearViewStack();

            if (API() != null)
                API().StartSync();

            int orientation = getOrientation();
            if (getResources().getConfiguration().orientation != getConfigOrientation(orientation)) {

                mLoadHomeContent = true;
                setOrientation(orientation);

                return;
            }
        }

        setVisibleView(HomeView.class, new ObjectRunnable<HomeView>() {

            @Override
            public void run(HomeView data) {
                data.setResponse(mCurrentResponse);
            }
        });
    }

    public int getOrientation() {
        // Only LANDSCAPE maps to landscape, and any other setting gives portrait. setOrientation
        // applies the flip preference.
        return mConfiguration.getOrientation() == Orientation.LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public void showOfferView(Offer offer) {
        showOfferView(offer, null);
    }

    public void showOfferView(Offer offer, final ObjectRunnable<Boolean> callback) {
        // A null offer is ignored.
        if (offer == null) return;

        setVisibleView(OfferView.class, false, new WeakObjectRunnable<belroNexActivity, OfferView>(this, offer) {

            @Override
            public void run(OfferView data) {
                data.setOffer((Offer) mData, callback);
            }
        });
    }

    private void showOfferNotificationView(Offer offer) {

        mAppAnalytics.bidFullscreenScreenView();
        // Any open offer detail view is cancelled before the notification popup is shown.
        OfferView offerView = ViewFactory.getInstance().getView(OfferView.class);
        if(offerView != null)
            offerView.cancel();

        // Shown as a popup, so non-popup screens requested later go beneath it.
        setVisibleView(OfferNotificationView.class, true, new WeakObjectRunnable<belroNexActivity, OfferNotificationView>(this, offer) {

            @Override
            public void run(OfferNotificationView data) {
                data.setOffer((Offer) mData);
            }
        });
    }

    public void showAutoAssignWarningView() {

        // Needs an active booking. The warning counts down with whatever booking is in the field
        // when the fill runs.
        if (mActiveBooking != null) {
            startActivity();

            setVisibleView(OfferAutoAssignWarningView.class, true, new WeakObjectRunnable<belroNexActivity, OfferAutoAssignWarningView>(this, mActiveBooking) {
                @Override
                public void run(OfferAutoAssignWarningView data) {
                    data.startCountDownAction(mActiveBooking);
                }
            });
        }
    }

    private void updateBookingStatusAlert(Booking booking){
        runOnUiThread(new WeakRunnable<belroNexActivity>(this, booking) {
            @Override
            public void run() {
                ActiveBookingView abView = ViewFactory.getInstance().getView(ActiveBookingView.class);
                if(abView != null)
                    abView.updateStatusAlert((Booking)mData);
            }
        });
    }

    public void updateBooking(Booking booking, Runnable onResponse) {

        // Fetches fresh details. onResponse runs only on success, inside
        // getBookingDetailsResponse.
        mService.API().getBookingDetails(booking.getID(), 0, new WeakResponseRunnable<Booking, belroNexActivity>(this, onResponse) {
            @Override
            public void run(APIResponse<Booking> response) {
                mParent.get().getBookingDetailsResponse(response, (Runnable)mData);
            }
        });
    }

    protected void getBookingDetailsResponse(APIResponse<Booking> response, Runnable onResponse) {
        // The loader is hidden before the outcome is known, on both success and failure.
        hideLoader();
        if (response != null && response.succeded() && response.getResponse() != null) {

            mActiveBookingLock.lock();
            try {
                // The arrived location exists only on the client, so it is copied into the fresh
                // booking.
                if(mActiveBooking != null)
                    response.getResponse().setArrivedLocation(mActiveBooking.getArrivedLocation());

                mActiveBooking = response.getResponse();
                mLastActiveBooking = mActiveBooking;
                // Builds the pubsub channel when the booking has one and none exists yet.
                getBookingChannel();

                mActiveBooking.setReloaded(true);
                runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
                    @Override
                    public void run() {
                        ViewFactory.getInstance().getView(ActiveBookingView.class).setBooking(mParent.get().mActiveBooking);
                    }
                });
                // onResponse runs on the calling thread while the booking lock is held.
                if (onResponse != null)
                    onResponse.run();
            } catch(Exception e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleException(e);
            }
            finally {
                mActiveBookingLock.unlock();
            }
        } else {
            showError(response);
        }
    }

    public void makePayment(boolean bypassRules) {
        // These bridges forward to the booking view when it exists. Otherwise they do nothing, or
        // return false or 0.
        ActiveBookingView data = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (data != null)
            data.makePayment(bypassRules);
    }

    public boolean ensurePaymentTypeSelector(boolean bypassRules) {
        ActiveBookingView data = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (data != null)
            return data.ensurePaymentTypeSelector(bypassRules);
        return false;
    }

    public void finishBooking(boolean priceChanged, boolean showCompletePrompt, final ActiveBookingView.ICompleteButtonEnable onComplete) {
        ActiveBookingView data = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (data != null)
            data.finishBooking(priceChanged, showCompletePrompt, onComplete);
    }

    public void addTransaction(Transaction trs) {
        ActiveBookingView data = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (data != null)
            data.addTransaction(trs);
    }

    public void processPayment(String track2data, ResponseRunnable<Payment> runnable) {
        ActiveBookingView data = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (data != null)
            data.processSMSPayment(track2data, runnable);
    }

    public void completeMeteredJob(belroNexMeterData data) {
        ActiveBookingView currentView = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (currentView != null)
            currentView.completeMeteredJob(data);
    }

    public void madecontact(boolean madeContact) {
        ActiveBookingView currentView = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (currentView != null)
            currentView.madecontact(madeContact);
    }

    public void processLocation(Location location) {
        ActiveBookingView currentView = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (currentView != null)
            currentView.processLocation(location);
    }

    public boolean isPayment() {
        ActiveBookingView currentView = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (currentView != null)
            return currentView.isPayment();
        return false;
    }

    public void showBookingFormDetails()
    {
        // Shown as a popup over the current view.
        setVisibleView(ActiveBookingView.class, true, false, new ObjectRunnable<ActiveBookingView>() {

            @Override
            public void run(ActiveBookingView data) {
                data.showDetails();
            }
        });
    }

    public void showBookingForm(final Booking booking, final boolean sameBooking, final boolean reload, final boolean completed) {
        // Shows the booking view one load at a time: calls are ignored while a load runs, until it
        // ends or processBooking accepts a new booking. A different booking loads details first,
        // and a true result, meaning nothing was applied, offers a reload. The same booking is set
        // directly. Once the view is on top, the offer notification is cleared.
        if(!mLoadingDetails.getAndSet(true)) {

            startActivity();

            setVisibleView(ActiveBookingView.class, true, false, new WeakObjectRunnable<belroNexActivity, ActiveBookingView>(this, new ShowBookingForm(booking, sameBooking, reload, completed)) {

                        @Override
                        public void run(final ActiveBookingView data) {

                            final ShowBookingForm form = ((ShowBookingForm) mData);

                            if(!form.sameBooking) {
                                // Without the service no details can be loaded, so the booking is
                                // set as it is.
                                if(belroNexActivity.mService != null) {
                                    mParent.get().loadBookingsDetails(form.booking, data, form.completed, form.reload, 0, new WeakObjectRunnable<belroNexActivity, Boolean>(mParent.get(), form) {
                                        @Override
                                        public void run(Boolean result) {

                                            mParent.get().mLoadingDetails.set(false);
                                            mParent.get().hideLoader();

                                            // true means the details were not applied (see
                                            // loadBookingDetailsResponse), so the view offers a
                                            // reload.
                                            if (result) {
                                                ShowBookingForm form = (ShowBookingForm) mData;
                                                data.showReload(new ShowBookingForm(form.booking, form.sameBooking, form.reload, form.completed));
                                            }
                                        }
                                    });
                                    return;
                                }
                            }
                            data.setBooking(form.booking);
                            mParent.get().hideLoader();
                            mParent.get().mLoadingDetails.set(false);
                        }
                },
                new WeakObjectRunnable<belroNexActivity, ActiveBookingView>(this) {
                    @Override
                    public void run(ActiveBookingView data) {

                        // Runs once the booking view is on top, so the offer is dismissed after
                        // the booking shows.
                        mParent.get().clearOfferNotificationView();
                    }
                }, false);
        }
    }

    public void loadBookingsDetails(Booking booking, final ObjectRunnable runnable) {
        ActiveBookingView data = ViewFactory.getInstance().getView(ActiveBookingView.class);

        // Uses the stored completed flag, the booking's own reload flag and the default loader
        // title.
        loadBookingsDetails(booking, data, mCompleted, booking.getReload(), com.belroNex.DriverMC.R.string.loader_default_title, runnable);
    }

    protected void loadBookingsDetails(Booking booking, ActiveBookingView data, boolean completed, boolean reload, int loader, final ObjectRunnable runnable) {
        // The target view and the callback travel in a BookingDetailsLoader as the weak runnable's
        // data.
        mService.API().getBookingDetails(booking.getID(), loader, new WeakResponseRunnable<Booking, belroNexActivity>(this,
                new BookingDetailsLoader(data, completed, reload, runnable)) {
            @Override
            public void run(APIResponse<Booking> response) {
                mParent.get().loadBookingDetailsResponse(response, (BookingDetailsLoader)mData);
            }
        });
    }

    /**
     * Applies fetched booking details unless the load was marked completed. On success the booking
     * replaces the active one under the lock and is handed to the view on the UI thread, whose
     * callback gets false. A failure, an empty body or a completed load leaves notLoaded true, and
     * the callback gets true at the end.
     */
    protected void loadBookingDetailsResponse(APIResponse<Booking> response, BookingDetailsLoader params) {

        // Stays true unless the booking was handed to the view on the UI thread.
        boolean notLoaded = true;

        if (response != null && response.succeded()) {

            // A load that started after completion is ignored, so a finished booking is not
            // restored.
            if (response.getResponse() != null && !params.completed) {

                mActiveBookingLock.lock();
                try {
                    if(mActiveBooking != null)
                        response.getResponse().setArrivedLocation(mActiveBooking.getArrivedLocation());

                    mActiveBooking = response.getResponse();

                    mLastActiveBooking = mActiveBooking;
                    getBookingChannel();

                    mActiveBooking.setReloaded(params.reload);
                    mActiveBooking.setReloaded(params.reload);
                    runOnUiThread(new WeakRunnable<belroNexActivity>(this, params) {
                        @Override
                        public void run() {

                            BookingDetailsLoader params = ((BookingDetailsLoader) mData);
                            // Checked again on the UI thread, since the booking may have been
                            // cleared or completed after the reply arrived.
                            if(mParent.get().mActiveBooking != null && !isBookingCompeleted(mParent.get().mActiveBooking)) {
                                params.view.setBooking(mParent.get().mActiveBooking);
                                if (params.runnable != null)
                                    params.runnable.run(false);
                            }
                            // Drops the view and callback references once they have been used.
                            params.clear();
                        }
                    });
                    notLoaded = false;

                } catch(Exception e) {
                    e.printStackTrace();
                    ACRA.getErrorReporter().handleException(e);
                }
                finally {
                    mActiveBookingLock.unlock();
                }
            }

        } else {
            // The error is shown, and the callback still gets true below.
            showError(response);
        }

        if(notLoaded) {
            if (params.runnable != null)
                params.runnable.run(notLoaded);
            params.clear();
        }
    }

    public boolean isBookingCompeleted(Booking booking){
        // True when the local database stores COMPLETED for the id, in any letter case, or when
        // the id was cancelled within the last 15 s.
        String bookingStatusString = belroNexDatabase.getInstance().getBookingStatus(booking.getID());

        if(BookingStatus.COMPLETED.name().equalsIgnoreCase(bookingStatusString)) {
            return true;
        }
        return mLastCanceledBookingId == booking.getID();
    }

    private void startActivity() {
        // Brings the app to the front only when it is not resumed: through the service's focus
        // message when bound, otherwise by relaunching the launcher intent.
        if (!mActivityEnabled) {
            if (mServerMessenger != null) {
                try {
                    Message activate = Message.obtain(null, belroNexService.MSG_FOCUS_APPLICATION);
                    activate.replyTo = mMessenger;
                    mServerMessenger.send(activate);
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                    ACRA.getErrorReporter().handleSilentException(e);
                }
            }
            else {
                Intent intent = getActivityIntent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // This is Activity.startActivity(Intent), not the private method of the same name.
                startActivity(intent);
            }
        }
    }

    private Intent getActivityIntent() {
        // The application subclass supplies the activity class.
        Class targetClass = ((belroNexApplication) getApplication()).getActivityClass();
        return new Intent(belroNexActivity.this, targetClass);
    }

    public void showBookingView(final com.belroNex.API.Entities.Request request)
    {
        mAppAnalytics.bookingScreenView();

        // Fills the booking view with the request, which travels as the weak runnable's data.
        setVisibleView(BookingView.class, new WeakObjectRunnable<belroNexActivity, BookingView>(this, request) {

            @Override
            public void run(BookingView data) {
                data.setBooking((com.belroNex.API.Entities.Request)mData);
            }
        });
    }

    public void showBookingsArchiveView(final boolean hideHome)
    {
        setVisibleView(BookingArchivesView.class, new ObjectRunnable<BookingArchivesView>() {

            @Override
            public void run(BookingArchivesView data) {
                data.reset(hideHome);
            }
        });
    }

    public void showBookingArchiveView(final BookingArchive request)
    {
        setVisibleView(BookingArchiveView.class, new WeakObjectRunnable<belroNexActivity, BookingArchiveView>(this, request) {

            @Override
            public void run(BookingArchiveView data) {
                data.setBooking((BookingArchive)mData);
            }
        });
    }

    public void showBookingsView(final boolean hideHome)
    {
        setVisibleView(BookingsView.class, new ObjectRunnable<BookingsView>() {

            @Override
            public void run(BookingsView data) {
                data.reset(hideHome);
            }
        });
    }

    public void updateBookingsView() {
        // Updates the bookings view only if it already exists.
        BookingsView view = ViewFactory.getInstance().getView(BookingsView.class);
        if (view != null) view.update();
    }

    public void showPrinterView(final boolean hideHome)
    {
        setVisibleView(PrinterView.class, new ObjectRunnable<PrinterView>() {

            @Override
            public void run(PrinterView data) {
                data.show(hideHome);
            }
        });
    }

    public void showPIMSettingsView(final boolean hideHome) {
        setVisibleView(PIMSettingsView.class, new ObjectRunnable<PIMSettingsView>() {
            @Override
            public void run(PIMSettingsView data) {
                data.show(hideHome);
            }
        });
    }

    public void showSettingsView() {
        setVisibleView(SettingsView.class, new ObjectRunnable<SettingsView>() {
            @Override
            public void run(SettingsView data) {
                data.show();
            }
        });
    }

    public void showDevicesMenuView(final boolean hideHome) {
        setVisibleView(DevicesMenuView.class, new ObjectRunnable<DevicesMenuView>() {
            @Override
            public void run(DevicesMenuView data) {
                data.show(hideHome);
            }
        });
    }

    public void showEarningsView() {
        setVisibleView(EarningsView.class, new ObjectRunnable<EarningsView>() {
            @Override
            public void run(EarningsView data) {
                data.show();
            }
        });
    }

    public void showMeterSettingsView(final boolean hideHome) {
        setVisibleView(MeterSettingsView.class, new ObjectRunnable<MeterSettingsView>() {
            @Override
            public void run(MeterSettingsView data) {
                data.show(hideHome);
            }
        });
    }

    public void showRooflightSettingsView(final boolean hideHome) {
        setVisibleView(RooflightSettingsView.class, new ObjectRunnable<RooflightSettingsView>() {
            @Override
            public void run(RooflightSettingsView data) {
                data.show(hideHome);
            }
        });
    }

    public void showOBDSettingsView(final boolean hideHome) {
        // fromPopup is true, so the settings can open above a popup.
        setVisibleView(OBDSettingsView.class, false, true, new ObjectRunnable<OBDSettingsView>() {
            @Override
            public void run(OBDSettingsView data) {
                data.show(hideHome);
            }
        });
    }

    public void showGPSSettingsView(final boolean hideHome) {
        setVisibleView(GPSSettingsView.class, new ObjectRunnable<GPSSettingsView>() {
            @Override
            public void run(GPSSettingsView data) {
                data.show(hideHome);
            }
        });
    }

    public void showAccessibilityMenuView(final boolean hideHome) {
        setVisibleView(AccessibilityMenuView.class, new ObjectRunnable<AccessibilityMenuView>() {
            @Override
            public void run(AccessibilityMenuView data) {
                data.show(hideHome);
            }
        });
    }

    public void showMeterSealView(final boolean hideHome) {
        setVisibleView(MeterSealView.class, new ObjectRunnable<MeterSealView>() {
            @Override
            public void run(MeterSealView data) {
                data.show(hideHome);
            }
        });
    }

    public void showMeterSealCalibrationView(final boolean hideHome) {
        setVisibleView(MeterSealCalibrationView.class, new ObjectRunnable<MeterSealCalibrationView>() {
            @Override
            public void run(MeterSealCalibrationView data) {
                data.show(hideHome);
            }
        });
    }

    public void showTicketView(final boolean showHome) {
        // Disables the meter timer first, so processBooking reloads the booking view in place
        // while the ticket is open.
        setDisableShowMeterTimer(true);
        // Popup and fromPopup, so it is placed on top even over another popup.
        setVisibleView(TicketView.class, true, true, new ObjectRunnable<TicketView>() {
            @Override
            public void run(TicketView data) {
                data.show(showHome);
            }
        });
    }

    public void showTariffView(final boolean hideHome) {
        // Fetches the tariff first; the view opens only after a successful reply, otherwise the
        // error shows. Nothing happens without the service.
        if (API() != null) {
            API().getTariff(com.belroNex.DriverMC.R.string.loader_default_title, new WeakResponseRunnable<Tariff, belroNexActivity>(this) {
                @Override
                public void run(final APIResponse<Tariff> response) {
                    if (response != null && response.succeded()) {
                        mParent.get().setVisibleView(TariffView.class, new ObjectRunnable<TariffView>() {
                            @Override
                            public void run(TariffView data) {
                                data.show(response.getResponse(), hideHome);
                            }
                        });
                    } else {
                        mParent.get().showError(response);
                    }
                }
            });
        }
    }

    public void showMapView() {
        // While maps download, the download view shows first. When the download finishes the map
        // opens and the download view is taken out of the stack directly, so back does not return
        // to it.
        if ((mService != null) && (mService.MapDownloader().isDownloading())) {
            setVisibleView(MapDownloadView.class, new WeakObjectRunnable<belroNexActivity, MapDownloadView>(this) {
                @Override
                public void run(MapDownloadView data) {
                    data.show(new WeakRunnable<belroNexActivity>(mParent.get()) {
                        @Override
                        public void run() {
                            mParent.get().showMapViewInternal();
                            mParent.get().mViewStack.remove(ViewFactory.getInstance().getView(MapDownloadView.class));
                        }
                    });
                }
            });
        } else {
            showMapViewInternal();
        }
    }

    private void showMapViewInternal() {
        setVisibleView(MapsView.class, new ObjectRunnable<MapsView>() {
            @Override
            public void run(MapsView data) {
                data.showMap();
            }
        });
    }

    public void showMapView(boolean isActiveBooking, final double latitude, final double longtitude, final double destination_latitude, final double destination_longtitude, final boolean zone, final boolean fitDestination, final List<GeoPoint> points) {
        if ((mService != null) && (mService.MapDownloader().isDownloading())) {
            // Same flow as showMapView(), with isActiveBooking passed as fromPopup for the
            // download view.
            WeakObjectRunnable<belroNexActivity, MapDownloadView> o = new WeakObjectRunnable<belroNexActivity, MapDownloadView>(this) {
                @Override
                public void run(MapDownloadView data) {
                    data.show(new WeakRunnable<belroNexActivity>(mParent.get()) {
                        @Override
                        public void run() {
                            mParent.get().showMapViewInternal(latitude, longtitude, destination_latitude, destination_longtitude, zone, fitDestination, points);
                            mParent.get().mViewStack.remove(ViewFactory.getInstance().getView(MapDownloadView.class));
                        }
                    });
                }
            };
            setVisibleView(MapDownloadView.class, false, isActiveBooking, o);
        } else {
            showMapViewInternal(latitude, longtitude, destination_latitude, destination_longtitude, zone, fitDestination, points);
        }
    }

    private void showMapViewInternal(final double latitude, final double longtitude, final double destination_latitude, final double destination_longtitude, final boolean zone, final boolean fitDestination, final List<GeoPoint> points) {
        // Disables the meter timer so booking refreshes do not pull the booking view over the map.
        setDisableShowMeterTimer(true);
        ObjectRunnable<MapsView> o = new ObjectRunnable<MapsView>() {
            @Override
            public void run(MapsView data) {
                data.showMap(latitude, longtitude, destination_latitude, destination_longtitude, zone, fitDestination, points);
            }
        };
        setVisibleView(MapsView.class, o);
    }

    public boolean showCommentView(Comment comment) {
        // setComment on the view decides whether there is a comment to show. When it returns false
        // nothing opens and apiActionPerformed carries on.
        CommentView view = ViewFactory.getInstance().getView(CommentView.class);
        if (view != null) {
            if (view.setComment(comment)) {

                setVisibleView(CommentView.class, true, new WeakObjectRunnable<belroNexActivity, CommentView>(this, comment) {

                    @Override
                    public void run(CommentView data) {
                        data.show((Comment) mData);
                    }

                });
                return true;
            }

        }
        return false;
    }

    public boolean showNotificationMessage(com.belroNex.API.Entities.Message[] messages) {

        // Ignored while the app is stopping.
        if (mStoppingApplication) return false;

        MessageNotificationView view = ViewFactory.getInstance().getView(MessageNotificationView.class);
        if (view != null) {
            if (view.setMessages(messages)) {

                // The view accepted the messages. It is brought up only if it has no current
                // message or is not already on top; otherwise it already shows them.
                if (!view.hasCurrentMessage() || !isMessageNotificationVisible()) {
                    setVisibleView(MessageNotificationView.class, true, new ObjectRunnable<MessageNotificationView>() {
                        @Override
                        public void run(MessageNotificationView data) {
                            data.showMessage();
                        }
                    });

                }
                return true;
            }
        }
        return false;
    }

    public void showMessage(final com.belroNex.API.Entities.Message message, final ObjectRunnable<com.belroNex.API.Entities.Message> callback, final boolean hideHome) {
        setVisibleView(MessageView.class, false, new ObjectRunnable<MessageView>() {
            @Override
            public void run(MessageView data) {
                data.setMessage(message, callback, hideHome);
            }
        });
    }

    public void showMessagesView(final boolean hideHome) {
        setVisibleView(MessagesView.class, new ObjectRunnable<MessagesView>() {
            @Override
            public void run(MessagesView data) {
                data.show(hideHome);
            }
        });
    }

    public void showMessageResponseView(final com.belroNex.API.Entities.Message message, final ObjectRunnable<String> callback) {
        // Popup, so it stays above non-popup screens.
        setVisibleView(MessageResponseView.class, true, new ObjectRunnable<MessageResponseView>() {
            @Override
            public void run(MessageResponseView data) {
                data.setMessage(message, callback);
            }
        });
    }

    public void showHomeOptions() {
        mAppAnalytics.homeMenuScreenView();
        // Filled with the status and active destination request only when a Driver reply exists.
        setVisibleView(HomeOptionsView.class, new WeakObjectRunnable<belroNexActivity, HomeOptionsView>(this) {
            @Override
            public void run(HomeOptionsView data) {
                if (mParent.get().mCurrentResponse != null) {
                    data.setStatus(mParent.get().mCurrentResponse.getStatus(), mParent.get().mCurrentResponse.getActiveDestinationRequest());
                }
            }
        });

    }

    public void showBidsListView(boolean readonly, Class backClass, boolean fromPopup) {
        showBidsListView(readonly, backClass, fromPopup, false);
    }

    public void showBidsListView(final boolean readonly, final Class backClass, final boolean fromPopup, boolean hideAnimation) {
        mAppAnalytics.bidsScreenView();
        setDisableShowMeterTimer(true);
        // The bidding style chooses OffersView or OffersOldView; hideAnimation is passed through
        // as switchTransition.
        if (ClientConfig.getInstance().getBidingStyle()) {
            setVisibleView(OffersView.class, false, fromPopup, new ObjectRunnable<OffersView>() {
                @Override
                public void run(OffersView data) {
                    data.show(readonly, backClass);
                }
            }, hideAnimation);
        } else {
            setVisibleView(OffersOldView.class, false, fromPopup, new ObjectRunnable<OffersOldView>() {
                @Override
                public void run(OffersOldView data) {
                    data.show(readonly, backClass);
                }
            }, hideAnimation);
        }
    }

    public void showContactBaseView(final boolean activeBooking) {
        mAppAnalytics.baseScreenView();
        setVisibleView(ContactBaseView.class, new ObjectRunnable<ContactBaseView>() {
            @Override
            public void run(ContactBaseView data) {
                data.show(activeBooking);
            }
        });
    }

    public void showBaseMessageAddView(final boolean activeBooking) {
        mAppAnalytics.baseScreenView();
        setDisableShowMeterTimer(true);
        setVisibleView(BaseMessageAddView.class, new ObjectRunnable<BaseMessageAddView>() {
            @Override
            public void run(BaseMessageAddView data) {
                data.setBaseMessages(activeBooking, ClientConfig.getInstance().getMessages());
            }
        });
    }

    public void showPanicView(boolean fromPopup, final ObjectRunnable<Boolean> response) {
        setDisableShowMeterTimer(true);
        mAppAnalytics.panicScreenView();
        PanicCancelView view = ViewFactory.getInstance().getView(PanicCancelView.class);
        // A silent panic is sent straight away unless one was already sent
        if (view != null && ClientConfig.getInstance().getSilentPanic() != SilentPanic.Disabled && !view.panicSent()) {
            view.sendPanic(response);
        } else {
            // Reached when silent panic is Disabled or a panic was already sent. The cancel view
            // opens unless the mode is DispatchDisabled.
            if (ClientConfig.getInstance().getSilentPanic() != SilentPanic.DispatchDisabled) {
                setVisibleView(PanicCancelView.class, true, fromPopup, new ObjectRunnable<PanicCancelView>() {
                    @Override
                    public void run(PanicCancelView data) {
                        data.start(response);
                    }
                });
            }
        }

    }

    public void showOfflineView(final boolean revert, final Driver driver) {
        // Shows the view with the current status and reason. A given driver replaces
        // mCurrentResponse afterwards, during the UI-thread fill.
        setVisibleView(OfflineView.class, false, false, new WeakObjectRunnable<belroNexActivity, OfflineView>(this) {
            @Override
            public void run(OfflineView data) {
                mAppAnalytics.sendBusyEvent();
                data.show(mParent.get().mCurrentResponse.getStatus(), mParent.get().mCurrentResponse.getReason(), revert);
                if (driver != null) {
                    mCurrentResponse = driver;
                }
            }
        });
    }

    public void showHiredShareView(Runnable runnable) {
        setVisibleView(HiredSharedView.class, false, false, new WeakObjectRunnable<belroNexActivity, HiredSharedView>(this, runnable) {
            @Override
            public void run(HiredSharedView data) {
                data.show((Runnable) mData);
            }
        });
    }

    public void showHiredFixedFareView(Runnable runnable) {
        setVisibleView(HiredFixedFareView.class, false, false, new WeakObjectRunnable<belroNexActivity, HiredFixedFareView>(this, runnable) {
            @Override
            public void run(HiredFixedFareView data) {
                data.show((Runnable) mData);
            }
        });
    }

    public void showDestionationUpdateView(boolean activeBooking, final DestionationUpdate callback, final Runnable backCallback, final int lastView, final boolean skipArea) {
        setDisableShowMeterTimer(true);
        ObjectRunnable<DestionationUpdateView> o = new ObjectRunnable<DestionationUpdateView>() {
            @Override
            public void run(DestionationUpdateView data) {
                data.show(callback, backCallback, lastView, skipArea);
            }
        };
        // activeBooking is passed as fromPopup, so the view can open above the booking popup.
        setVisibleView(DestionationUpdateView.class, false, activeBooking, o);
    }

    public void showDestionationRequestView() {
        setVisibleView(DestionationRequestView.class, false, true, new ObjectRunnable<DestionationRequestView>() {
            @Override
            public void run(DestionationRequestView data) {
                data.show();
            }
        });
    }

    public void showGeneralCommentView(final boolean isActiveBooking, final CommentRunnable commentDelegate) {
        showGeneralCommentView(isActiveBooking, false, commentDelegate);
    }

    public void showGeneralCommentView(final boolean isActiveBooking, final boolean hideback, final CommentRunnable commentDelegate) {
        setDisableShowMeterTimer(true);
        setVisibleView(GeneralCommentView.class, false, isActiveBooking, new ObjectRunnable<GeneralCommentView>() {
            @Override
            public void run(GeneralCommentView data) {
                data.setCommentDelegate(commentDelegate, hideback);
            }
        });
    }

    public void showZonesClear() {
        setVisibleView(ZonesClearView.class, new ObjectRunnable<ZonesClearView>() {
            @Override
            public void run(ZonesClearView data) {
                data.show();
            }
        });
    }

    public void showZonesActivity(final boolean readonly, final Class backClass) {
        mAppAnalytics.zonesScreenView();
        setVisibleView(ZonesActivityView.class, new ObjectRunnable<ZonesActivityView>() {
            @Override
            public void run(ZonesActivityView data) {
                data.show(readonly, backClass);
            }
        });
    }

    public void showZoneView(final Zone zone, final Runnable runnable, final boolean readonly, final Class backClass) {
        mAppAnalytics.zonesScreenView();
        ObjectRunnable<ZoneView> o = new ObjectRunnable<ZoneView>() {
            @Override
            public void run(ZoneView data) {
                data.setZone(zone, runnable, readonly, backClass);
            }
        };
        setVisibleView(ZoneView.class, o);
    }

    public void showActiveBookingNoticeView(final String notice) {
        setVisibleView(ActiveBookingNoticeView.class, false, true, new ObjectRunnable<ActiveBookingNoticeView>() {
            @Override
            public void run(ActiveBookingNoticeView data) {
                data.setNotice(notice);
            }
        });
    }

    public void showActiveBookingOptionsView(final Booking booking) {
        setVisibleView(ActiveBookingOptionsView.class, false, true, new ObjectRunnable<ActiveBookingOptionsView>() {
            @Override
            public void run(ActiveBookingOptionsView data) {
                data.setBooking(booking);
            }
        });
    }

    public void updateActiveBookingMeterView() {
        // Only with an active booking.
        if (mActiveBooking != null) {
            ViewFactory.getInstance().getView(ActiveBookingMeterView.class).showView();
        }
    }

    public void showActiveBookingMeterView() {
        if (mActiveBooking != null) {
            mAppAnalytics.activeBookingScreenView();
        }
        // Opens the meter over the booking with fromPopup true, and hides the booking view's meter
        // notifier first.
        setVisibleView(ActiveBookingMeterView.class, false, true, new ObjectRunnable<ActiveBookingMeterView>() {
            @Override
            public void run(ActiveBookingMeterView data) {
                ActiveBookingView activeBookingView = ViewFactory.getInstance().getView(ActiveBookingView.class);
                if (activeBookingView != null) {
                    activeBookingView.showMeterNotifier(false);
                }
                data.showView();
            }
        });
    }

    public void showActiveBookingPaymentTypeView(final boolean showDigitalPayments, final boolean allowSwitchAccount, final boolean allowCashCard, final boolean forceCard, final boolean allowSmsLink, PaymentTypeRunnable runnable) {
        // Needs an active booking; opened as popup and fromPopup.
        if (mActiveBooking != null) {
            setDisableShowMeterTimer(true);
            WeakObjectRunnable<belroNexActivity, ActiveBookingPaymentTypeView> o = new WeakObjectRunnable<belroNexActivity, ActiveBookingPaymentTypeView>(this, runnable) {
                @Override
                public void run(ActiveBookingPaymentTypeView data) {
                    data.showView(showDigitalPayments, allowSwitchAccount, allowCashCard, forceCard, allowSmsLink, (PaymentTypeRunnable) mData);
                }
            };
            setVisibleView(ActiveBookingPaymentTypeView.class, true, true, o);
        }
    }

    public void enableActiveBookingPaymentTypeView() {
        if (mActiveBooking != null) {
            ActiveBookingPaymentTypeView view = ViewFactory.getInstance().getView(ActiveBookingPaymentTypeView.class);
            if (view != null) {
                view.setButtonsEnabled(true);
            }
        }
    }

    public void updateActiveBookingPaymentTypeView(boolean canTimeOut) {
        if (mActiveBooking != null) {
            ActiveBookingPaymentTypeView view = ViewFactory.getInstance().getView(ActiveBookingPaymentTypeView.class);
            if (view != null) {
                view.updateCanTimeout(canTimeOut);

            }
        }
    }

    /**************************************************************************************************************************************************/
    /* PAYMENT                                                                                                                                        */
    /**************************************************************************************************************************************************/
    @Override
    public void showCardView(final boolean animated, final int amount, final int tollAmount, final int tipsAmount, final int extrasAmount, final boolean isUberPaymentMethod, final ObjectRunnable<CardView.CardPaymentResult> callback) {
        setDisableShowMeterTimer(true);
        // With a payment device configured, the payment runs on the device and no card view opens.
        // Without an active booking, the device gets request 0 and an empty perm id. The argument
        // orders differ: the device takes amount, extras, tips, toll, while CardView takes amount,
        // toll, tips, extras.
        if (PushedConfig.getInstance().getPaymentDevice() != null) {
            PaymentDevice.getInstance().startPayment(this.mActiveBooking != null ? this.mActiveBooking.getRequestId() : 0, this.mActiveBooking != null ? this.mActiveBooking.getPermId() : "", amount, extrasAmount, tipsAmount, tollAmount, isUberPaymentMethod, new WeakObjectRunnable<belroNexActivity, CardView.CardPaymentResult>(this, callback) {

                @Override
                public void run(final CardView.CardPaymentResult cardPaymentResult) {
                    @SuppressWarnings("unchecked")
                    ObjectRunnable<CardView.CardPaymentResult> mData = (ObjectRunnable<CardView.CardPaymentResult>) this.mData;
                    if (mData != null) {
                        mData.run(cardPaymentResult);
                    }
                    // After the device reports, the caller's callback runs and the app is brought
                    // to the front.
                    mParent.get().startActivity();
                }
            });
        } else {
            ObjectRunnable<CardView> runnable = new ObjectRunnable<CardView>() {
                @Override
                public void run(final CardView view) {
                    view.startPayment(amount, tollAmount, tipsAmount, extrasAmount, callback);
                }
            };
            setVisibleView(CardView.class, false, animated, runnable);

        }
    }

    public void showPaymentDeviceStatusView(final PaymentManager pManager) {
        ObjectRunnable<PaymentDeviceStatusView> runnable = new ObjectRunnable<PaymentDeviceStatusView>() {
            @Override
            public void run(final PaymentDeviceStatusView view) {
                view.show(pManager);
            }
        };
        // The payment device screens open with fromPopup true, so they can go above popups.
        setVisibleView(PaymentDeviceStatusView.class, false, true, runnable);
    }

    public void showPaymentDeviceSignatureView(final PaymentManager pManager, final String displayableAmount, final PaymentDetailsScheme scheme) {
        ObjectRunnable<PaymentDeviceSignatureView> runnable = new ObjectRunnable<PaymentDeviceSignatureView>() {
            @Override
            public void run(final PaymentDeviceSignatureView view) {
                view.show(pManager, displayableAmount, scheme);
            }
        };
        setVisibleView(PaymentDeviceSignatureView.class, false, true, runnable);
    }

    public void showSmsLinkView(final PaymentDetail paymentDetails, final String phoneNumber, final Runnable finishHandlerNotifier) {
        ObjectRunnable<ActiveBookingSmsLinkView> runnable = new ObjectRunnable<ActiveBookingSmsLinkView>() {
            @Override
            public void run(final ActiveBookingSmsLinkView view) {
                belroNexActivity.this.setDisableShowMeterTimer(true);
                view.show(paymentDetails, phoneNumber, finishHandlerNotifier);
            }
        };
        setVisibleView(ActiveBookingSmsLinkView.class, false, true, runnable);
    }

    public void showCardOneView(final PaymentDetail paymentDetail) {
        ObjectRunnable<CardOneView> runnable = new ObjectRunnable<CardOneView>() {

            @Override
            public void run(final CardOneView view) {
                view.setPaymentDetail(paymentDetail);
            }
        };
        setVisibleView(CardOneView.class, false, true, runnable);
    }

    public void finishCashPayment() {
        final ActiveBookingView activeBookingView = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (activeBookingView != null) {
            activeBookingView.finishCashPayment();

        }
    }

    public void setActiveBookingAccount(final Account account) {
        final ActiveBookingView activeBookingView = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (activeBookingView != null) {
            activeBookingView.setActiveBookingAccount(account);

        }
    }

    public void initPaymentBlockerAlert() {
        // Replaces any blocker already up with a new, non-cancelable one, built on the UI thread.
        // While it exists, isNotCreditcardPayment returns false.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mPaymentBlocker != null) {
                        mPaymentBlocker.dismiss();
                    }
                    mPaymentBlocker = new belroNexAlertDialog(belroNexActivity.this);
                    mPaymentBlocker.setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.payment_device_blocker_title).setMessage(R.string.payment_device_blocker_message).show();
                } catch (final Exception ex) {
                    System.out.println("ERROR CREATING ICABBIALERTDIALOG" + ex.getCause() + ex.getMessage() + ex.getStackTrace());
                }
            }
        });
    }

    public void dismissPaymentBlockerAlert() {
        // Dismisses and forgets the blocker on the UI thread.
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {

            @Override
            public void run() {
                if (mPaymentBlocker != null) {
                    mParent.get().mPaymentBlocker.dismiss();
                }
                mParent.get().mPaymentBlocker = null;
            }
        });
    }

    @Override
    public void showPaymentSignatureView(final double passengerFare, final boolean mileage, final int waitingTime, final boolean via, final boolean finishAutomatically, final boolean showConfirmation, final ObjectRunnable<byte[]> callback) {
        ObjectRunnable<PaymentSignatureView> runnable = new ObjectRunnable<PaymentSignatureView>() {

            @Override
            public void run(final PaymentSignatureView view) {
                belroNexActivity.this.setDisableShowMeterTimer(true);
                view.show(passengerFare, mileage, waitingTime, via, showConfirmation, callback);
            }
        };
        // finishAutomatically is passed as fromPopup.
        setVisibleView(PaymentSignatureView.class, false, finishAutomatically, runnable);
    }

    @Override
    public void showPaymentDriverSignatureView(final ObjectRunnable<byte[]> callback) {
        setVisibleView(PaymentDriverSignatureView.class, false, true, new ObjectRunnable<PaymentDriverSignatureView>() {
            @Override
            public void run(final PaymentDriverSignatureView view) {
                belroNexActivity.this.setDisableShowMeterTimer(true);
                view.show(callback);
            }
        });
    }

    @Override
    public void showCreditcardPaymentView() {
        if (mService != null) {
            // Creates the card payment on the server first; createCreditCardPaymentResponse opens
            // the card view on success.
            mService.API().createCreditcardPayment(R.string.loader_default_title, new WeakResponseRunnable<CreditcardPayment, belroNexActivity>(this) {

                @Override
                public void run(APIResponse<CreditcardPayment> response) {
                    mParent.get().createCreditCardPaymentResponse(response);
                }
            });
        }
    }

    protected void createCreditCardPaymentResponse(APIResponse<CreditcardPayment> response) {
        if (response != null && response.succeded() && response.getResponse() != null) {
            setVisibleView(CardView.class, new WeakObjectRunnable<belroNexActivity, CardView>(this, response) {

                @SuppressWarnings("unchecked")
                @Override
                public void run(CardView view) {
                    APIResponse<CreditcardPayment> response = (APIResponse<CreditcardPayment>) this.mData;
                    belroNexActivity parent = mParent.get();
                    if (mService != null) {
                        CreditcardPayment cPayment = response.getResponse();
                        belroNexActivity parent1 = mParent.get();
                        // Starts the payment with the server's payment data and the driver id,
                        // unless the service was lost meanwhile.
                        view.startPayment(cPayment, mService.API().getDriverId());
                    }
                }
            });
        } else {
            showError(response);
        }
    }

    /**************************************************************************************************************************************************/
    /* VIEWS                                                                                                                                          */
    /**************************************************************************************************************************************************/
    @Override
    public void showHandbookView() {
        this.setVisibleView(WebviewView.class, new WeakObjectRunnable<belroNexActivity, WebviewView>(this) {

            @Override
            public void run(WebviewView view) {
                int clientId = Driverauth.getInstance().getClientId();
                belroNexActivity parent = mParent.get();
                // Builds a query from client id, type 2, app version and theme, then opens the
                // guide page in the web view.
                String query = "client=" + clientId + "&type=2&v=" + mService.API().getStringVersion() + "&th=" + mParent.get().mConfiguration.getTheme();
                view.show("http://www.driverapp.example/driver-handbook/app-guide.php?" + query);
            }
        });
    }

    @Override
    public void showUserManualView() {
        this.setVisibleView(WebviewView.class, new WeakObjectRunnable<belroNexActivity, WebviewView>(this) {

            @Override
            public void run(WebviewView view) {
                int clientId = Driverauth.getInstance().getClientId();
                belroNexActivity parent = mParent.get();
                // Same page as the handbook, but without the type parameter.
                String query = "client=" + clientId + "&v=" + mService.API().getStringVersion() + "&th=" + mParent.get().mConfiguration.getTheme();
                view.show("http://www.driverapp.example/driver-handbook/app-guide.php?" + query);
            }
        });
    }

    public void showInactivityView() {
        ObjectRunnable<InactivityView> runnable = new ObjectRunnable<InactivityView>() {

            @Override
            public void run(InactivityView object) {
            }
        };
        // Nothing to fill; the view is only shown.
        this.setVisibleView(InactivityView.class, runnable);
    }

    /**************************************************************************************************************************************************/
    /* LOADER                                                                                                                                         */
    /**************************************************************************************************************************************************/
    private void showLoaderAction() {
        // Bridges from the loader handler's background thread to the UI thread.
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {

            @Override
            public void run() {
                mParent.get().showLoaderActionUI();
            }
        });
    }

    protected void showLoaderActionUI() {
        mLoaderLockSync.lock();
        try {
            // Any dialog already up is dismissed first, so at most one loader shows.
            hideLoader();

            // showLoader sets mLoaderMessage; with no message, nothing is shown.
            if (mLoaderMessage != null) {
                mProgress = ProgressDialog.show(this, getString(R.string.loader_default_message), mLoaderMessage);
                // Once shown, the loader is capped by the hide timeout.
                startLoaderHideTimeout();
            }
        } catch (final Exception ex) {
            // ignore -- there is nothing to do here but ignore and prevent application from crashing
            ex.printStackTrace();
        } finally {
            mLoaderLockSync.unlock();
        }
    }

    @Override
    public void showLoader(final int resourceMessageID) {
        // The delay comes from pushed config in seconds: 2 gives 2000 ms before the dialog
        // appears.
        this.showLoader(resourceMessageID, PushedConfig.getInstance().getLoaderTimeout() * 1000);
    }

    @Override
    public void showLoader(final int resourceMessageID, final long timeout) {
        mLoaderLockSync.lock();
        try {
            // forces showing the loader after a certain time
            hideLoader();
            // Backup mode appends a note to the message.
            String loaderMessage = getString(resourceMessageID);
            if (ConnectionManager().isBackupMode()) {
                loaderMessage += getString(R.string.progress_backup_mode);
            }

            mLoaderMessage = loaderMessage;
            // Shown only after the delay. A hideLoader before then cancels it, so quick calls show
            // nothing.
            mShowLoaderHandler.postDelayed(mShowLoaderRunnable, timeout);
        } catch (final Exception ex) {
            // ignore -- there is nothing to do here but ignore and prevent application from crashing
            ex.printStackTrace();
        } finally {
            mLoaderLockSync.unlock();
        }
    }

    private void startLoaderHideTimeout() {
        // sets max loader timeout
        if (mLoaderHandler != null) {
            mLoaderHandler.removeCallbacks(mLoaderRunnable);
        }

        // The maximum time is the request timeout times the number of attempts. Timeout 10 s with
        // 2 retries gives 1000 * 10 * 3 = 30000 ms.
        mLoaderHandler.postDelayed(mLoaderRunnable, 1000 * PushedConfig.getInstance().getTimeout() * (PushedConfig.getInstance().getRetries() + 1));
    }

    @Override
    public void hideLoader() {
        // Can be called from any thread; the dismissal itself is posted to the UI thread.
        mLoaderLockSync.lock();
        try {
            if (mProgress != null) {
                runOnUiThread(new WeakRunnable<belroNexActivity>(this) {

                    @Override
                    public void run() {
                        // attempts to close the loader if created
                        if (mParent.get().mProgress != null) {
                            mParent.get().mProgress.dismiss();
                            mParent.get().mProgress = null;
                        }
                    }
                });
            }
            // removes pending show-loader callbacks in every case
            mShowLoaderHandler.removeCallbacks(mShowLoaderRunnable);
        } catch (final Exception ex) {
            // ignore -- there is nothing to do here but ignore and prevent application from crashing
            ex.printStackTrace();
        } finally {
            mLoaderLockSync.unlock();
        }
    }

    /**************************************************************************************************************************************************/
    /* AUXILIARY ACTIVITY BRIDGES                                                                                                                     */
    /**************************************************************************************************************************************************/

    public void showAdminLogin() {
        // Collects the company and host before any login.
        this.setVisibleView(AdminLoginView.class);
    }

    @Override
    public void showLoginView() {
        mAppAnalytics.loginScreenView();
        this.setVisibleView(LoginView.class, new ObjectRunnable<LoginView>() {
            @Override
            public void run(final LoginView view) {
                view.show();
            }
        });
    }

    /**************************************************************************************************************************************************/
    /* ODOMETER CAPTURE VIEW                                                                                                                          */
    /**************************************************************************************************************************************************/
    @Override
    public void showCaptureOdometerView(final Runnable callback) {
        setVisibleView(CaptureOdometerView.class, new WeakObjectRunnable<belroNexActivity, CaptureOdometerView>(this, callback) {

            @Override
            public void run(CaptureOdometerView view) {
                view.show((Runnable) this.mData);
            }
        });
    }

    /**************************************************************************************************************************************************/
    /* ALL OTHER CALLBACKS                                                                                                                            */
    /**************************************************************************************************************************************************/
    public void setOnline() {
        // Sets the home view's status locally, when the view exists, and logs the available event.
        // No server call is made here.
        final HomeView homeView = ViewFactory.getInstance().getView(HomeView.class);
        if (homeView != null) {
            homeView.setStatus(DriverStatus.Online);
            mAppAnalytics.sendAvailableEvent();
        }
    }

    /**************************************************************************************************************************************************/
    /* BRIGHTNESS                                                                                                                                     */
    /**************************************************************************************************************************************************/

    private void stopInternalAutoAdjustBrightness() {
        // removes the handler
        if (mDimHandler != null) {
            mDimHandler.removeCallbacks(mDimRunnable);
        }
        // adjusts the brightness
        adjustBrightness(belroNexDriverPreference.getInstance(this).getBrightness());
    }

    private void startInternalAutoAdjustBrightness() {
        // initializes the auto-dimmer -- 30 s
        this.stopInternalAutoAdjustBrightness();
        // Schedules the next dim run; the stop call above has already re-applied the stored
        // brightness.
        mDimHandler.postDelayed(mDimRunnable, 30 * 1000);
    }

    @Override
    public void adjustBrightness(final int brightness) {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {

            @Override
            public void run() {
                mParent.get().adjustBrightnessInternal(brightness);
            }
        });
    }

    protected void adjustBrightnessInternal(int brightness) {
        // Set minimun brightness to 2 so phone is not black in certain situations
        if (brightness < 2) {
            brightness = 2;
        }
        // Percent to window fraction: 50 gives 0.5, and 0 or 1 is raised to 2, giving 0.02.
        final float b = (float) brightness / 100.0f;
        final WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.screenBrightness = b;
        // The attributes must be set back on the window for the change to take effect.
        this.getWindow().setAttributes(lp);
    }

    @Override
    public void startAutoAdjustBrightness() {
        this.startAutoAdjustBrightness(belroNexDriverPreference.getInstance(this).getAutoAdjustBrightness());
    }

    @Override
    public void startAutoAdjustBrightness(final boolean isBrightnessEnabled) {
        // Locked because touch events and settings changes both restart the timer.
        mDimmLockSync.lock();
        try {
            // stops the current brightness handling
            this.stopInternalAutoAdjustBrightness();
            // With dimming disabled, the stored brightness is still re-applied by the stop call
            // above.
            if (isBrightnessEnabled) {
                this.startInternalAutoAdjustBrightness();
            }
        } catch (final Exception ex) {
            // ignore -- there is nothing to do here but ignore and prevent application from crashing
            ex.printStackTrace();
        } finally {
            mDimmLockSync.unlock();
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // restarts the dimm timeout
        this.startAutoAdjustBrightness(belroNexDriverPreference.getInstance(this).getAutoAdjustBrightness());
        try {
            // propagates the event
            return super.dispatchTouchEvent(event);
        } catch (final Exception ex) {
            // ignore -- there is nothing to do here but ignore and prevent application from crashing
            ex.printStackTrace();
        }
        // Reached only when dispatch threw.
        return false;
    }

    /**************************************************************************************************************************************************/
    /* DRIVER'S RESPONSE LISTENER                                                                                                                     */
    /**************************************************************************************************************************************************/

    @Override
    public void setOfferRead() {
        mOfferRead = true;
    }

    @Override
    public boolean haveOffers() {
        // True when the last reply reports one or more bids.
        return (mCurrentResponse != null) && (mCurrentResponse.getBidsCount() > 0);
    }

    @Override
    public boolean areNewOffersOld() {
        // True when the last seen offer is still unread, or when the reply reports a newer offer
        // id. Examples with mLastOfferID 10: reply id 12 gives true; reply id 10 gives true while
        // unread and false once read. With no reply the id is -1.
        final int currentOfferID = mCurrentResponse != null ? mCurrentResponse.getLastOfferID() : -1;
        return (((!mOfferRead) && (mLastOfferID != 0)) && (mLastOfferID == currentOfferID)) || (mLastOfferID < currentOfferID);
    }

    private void updateNewOffers() {
        final int currentOfferID = mCurrentResponse != null ? mCurrentResponse.getLastOfferID() : -1;
        // Same test as areNewOffersOld; a newer id marks the offers unread. Example: stored 10 and
        // reply 12 marks them unread and stores 12. Ids of 0 or less, or a missing reply, keep the
        // stored id.
        if (((!mOfferRead) && (mLastOfferID != 0)) && (mLastOfferID == currentOfferID) || (mLastOfferID < currentOfferID)) {
            // user hasn't seen the offers yet and the server responded with offers
            mOfferRead = false;
        }
        // updates the current offer ID
        if (currentOfferID > 0) {
            mLastOfferID = currentOfferID;
        }
    }

    private void updatePanic() {
        final PanicCancelView pCancel = ViewFactory.getInstance().getView(PanicCancelView.class, false);
        // mCurrentResponse must be non-null whenever a panic view exists with a panic sent. The
        // panic is cancelled only once the server stops reporting it in a reply no older than the
        // one that confirmed it: a sync answered before the panic reached the office cancels nothing.
        if ((pCancel != null) && pCancel.panicSent() && !mCurrentResponse.getPanic()
                && mCurrentResponse.getTimestamp() >= pCancel.panicTime()) {
            pCancel.cancelPanic(true);
        }
    }

    /**************************************************************************************************************************************************/
    /* GENERAL METHODS                                                                                                                                */
    /**************************************************************************************************************************************************/

    @Override
    public void hideKeybord(final android.view.View theView) {
        try {
            // Only hides the keyboard when the input method is active for that view.
            if ((theView != null) && mIMM.isActive(theView)) {
                mIMM.hideSoftInputFromWindow(theView.getWindowToken(), 0);
            }
        } catch (final Exception ex) {
            // ignore -- there is nothing to do here but ignore and prevent application from crashing
            ex.printStackTrace();
        }
    }

    /**************************************************************************************************************************************************/
    /* ERROR REPORTING                                                                                                                                */
    /**************************************************************************************************************************************************/

    @Override
    public void showError(final int resourceMessage) {
        // Posted to the UI thread; the resource id travels as the runnable's data.
        runOnUiThread(new WeakRunnable<belroNexActivity>(this, resourceMessage) {

            @Override
            public void run() {
                mParent.get().showErrorInternal((Integer) mData);
            }
        });
    }

    protected void showErrorInternal(final int resourceMessage) {
        // Builds the dialog directly, so it must run on the UI thread.
        new AlertDialog.Builder(belroNexActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.api_error_title).setMessage(resourceMessage).setPositiveButton(R.string.api_error_ok, null).show();
    }

    @Override
    public void showError(final APIResponse<?> response) {
        this.showError(response, 0);
    }

    @Override
    public void showError(final APIResponse<?> response, final int resourceMessage) {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this, response) {

            @Override
            public void run() {
                mParent.get().showErrorUI((APIResponse<?>) mData, resourceMessage);
            }
        });
    }

    private void showErrorUI(final APIResponse<?> response, final int resourceMessage) {
        try {
            // A reply that reports a failed action shows the server's title when it is non-empty,
            // and its description unless resourceMessage overrides it. A null or successful reply
            // shows the generic title with the generic message or resourceMessage.
            if ((response != null) && !response.getActionSuccess()) {
                new AlertDialog.Builder(belroNexActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle((response.getActionErrorTitle() != null) && (response.getActionErrorTitle().length() != 0) ? response.getActionErrorTitle() : getString(R.string.api_error_title)).setMessage(resourceMessage == 0 ? response.getActionErrorDescription() : getString(resourceMessage)).setPositiveButton(R.string.api_error_ok, null).show();
            } else {
                new AlertDialog.Builder(belroNexActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.api_error_title).setMessage(resourceMessage == 0 ? R.string.api_error_message : resourceMessage).setPositiveButton(R.string.api_error_ok, null).show();
            }
        } catch (final Exception ex) {
            // ignore -- there is nothing to do here but ignore and prevent application from crashing
            ex.printStackTrace();
        }
    }

    @Override
    public void showErrorDialog(final String message) {
        this.showErrorDialog(getString(R.string.api_error_title), message);
    }

    @Override
    public void showErrorDialog(final String title, final String message) {
        // Builds the dialog on the calling thread, unlike showError, so callers must already be on
        // the UI thread.
        new AlertDialog.Builder(belroNexActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message).setPositiveButton(R.string.api_error_ok, null).show();
    }

    public void updateHome(final Driver response) {
        // filters the home view response
        final HomeView view = ViewFactory.getInstance().getView(HomeView.class, false);
        if (view != null) {
            view.setResponse(response);
        }
    }

    public API API() {
        // API(), PushedConfig() and GPS() return null without the service. ConnectionManager(),
        // AlertManager() and MapDownloader() do not check, so they need it bound.
        if (mService == null) {
            return null;
        }
        return mService.API();
    }

    public ConnectionManager ConnectionManager() {
        return mService.ConnectionManager();
    }

    public PushedConfig PushedConfig() {
        if (mService == null) {
            return null;
        }
        return mService.PushedConfig();
    }

    public AlertManager AlertManager() {
        return mService.AlertManager();
    }

    public GPS GPS() {
        if (mService != null) {
            return mService.GPS();
        }
        return null;
    }

    //**** HIRE ******************************************************************************************************************************************************/
    public void streetJob(final boolean notHired, final ObjectRunnable<Booking> finishRunnable, final boolean test) {
        // registers the street job callback on the service
        if (mService != null) {
            mService.streetJobCallback(finishRunnable);
        }
        // On failure the meter event queue is released.
        hire(notHired, test, new ResponseRunnable<Driver>() {

            @Override
            public void run(APIResponse<Driver> response) {
                //in case of failure
                if (response == null || !response.succeded()) {
                    System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                    System.out.println("RELEASING STREET JOB FAILED");
                    System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                    if (MeterEventsQueue.getInstance() != null) {
                        MeterEventsQueue.getInstance().release();
                    }
                }
            }
        });
    }

    public void showFloating(Class<? extends StandOutWindow> windowClass, int windowId) {
        // From API 23 the overlay permission goes through the dispatcher; below that it is granted
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            belroNexActivityPermissionsDispatcher.showFloatingInternalWithPermissionCheck(this, windowClass, windowId);
        } else {
            showFloatingInternal(windowClass, windowId);
        }
    }

    @NeedsPermission(Manifest.permission.SYSTEM_ALERT_WINDOW)
    public void showFloatingInternal(Class<? extends StandOutWindow> clazz, int id) {
        // Needs the service bound.
        mService.showFloating(clazz, id);
    }

    @OnShowRationale(Manifest.permission.SYSTEM_ALERT_WINDOW)
    void showRationaleForSystemAlert(final PermissionRequest request) {
        // Same allow-or-deny dialog as the settings rationale, for the overlay permission.
        new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.permission_error_title) //
                .setMessage(R.string.permission_system_alert_rationale) //
                .setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionRequest request = (PermissionRequest) mData;
                        request.proceed();
                    }
                }).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionRequest request = (PermissionRequest) mData;
                        request.cancel();
                    }
                }).show();
    }

    @OnPermissionDenied(Manifest.permission.SYSTEM_ALERT_WINDOW)
    void showDeniedForSystemAlert() {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_system_alert_denied, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @OnNeverAskAgain(Manifest.permission.SYSTEM_ALERT_WINDOW)
    void showNeverAskForSystemAlert() {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_system_alert_neverask, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void storageInitInternal(Runnable completed) {
        if (completed != null)
            completed.run();
    }

    public void storageInit(Runnable completed) {
        // The dispatcher checks the storage permission and runs completed only once it is granted;
        // on denial completed never runs.
        belroNexActivityPermissionsDispatcher.storageInitInternalWithPermissionCheck(this, completed);
    }

    public MapDownloader MapDownloader() {
        return mService.MapDownloader();
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showRationaleForStorage(final PermissionRequest request) {
        new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.permission_error_title) //
                .setMessage(R.string.permission_storage_rationale) //
                .setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionRequest request = (PermissionRequest) mData;
                        request.proceed();
                    }
                }).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionRequest request = (PermissionRequest) mData;
                        request.cancel();
                    }
                }).show();
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedForStorage() {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showNeverAskForStorage() {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_storage_neverask, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key restarts the inactivity timer.
        startUserInteraction();
        super.onUserInteraction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Listeners get the result first, then the dispatcher, which handles permission screens
        // that answer through onActivityResult.
        runActivityResultListeners(requestCode, resultCode, data);
        belroNexActivityPermissionsDispatcher.onActivityResult(this, requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void runActivityResultListeners(int requestCode, int resultCode, Intent data) {
        for (IActivityRunnerListener result : mResultListeners)
            result.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void addOnActivityResultListener(IActivityRunnerListener result) {
        // Duplicates are ignored.
        if (!mResultListeners.contains(result))
            mResultListeners.add(result);
    }

    @Override
    public void removeOnActivityResultListener(IActivityRunnerListener result) {
        if (mResultListeners.contains(result))
            mResultListeners.remove(result);
    }

    /**
     * Holds the activity weakly, so a pending logo download does not keep a destroyed activity
     * alive.
     *
     * Hands the downloaded splash bitmap to the activity first, then to the optional completion
     * callback.
     */
    static class SplashImageDownloaderRunnable extends ImageDownloaderRunnable {

        WeakReference<belroNexActivity> mView;
        ObjectRunnable<Bitmap> mDownloadCompleted;

        public SplashImageDownloaderRunnable(belroNexActivity view, ObjectRunnable<Bitmap> downloadCompleted) {
            super(view);
            mView = new WeakReference<belroNexActivity>(view);
            mDownloadCompleted = downloadCompleted;
        }

        @Override
        public void ready(Bitmap bitmap) {
            // the activity may already have been collected when the download finishes
            belroNexActivity view = mView.get();
            if (view != null)
                view.imageDownloadRunnable(bitmap);
            if (mDownloadCompleted != null)
                mDownloadCompleted.run(bitmap);
        }

        /**
         * Drops the callback and activity references when this object is finalized.
         *
         * References are dropped when finalised. The activity is only ever held weakly.
         */
        @Override
        protected void finalize() throws Throwable {
            mDownloadCompleted = null;
            if (mView != null)
                mView.clear();
            mView = null;
            super.finalize();
        }
    }

    private void imageDownloadRunnable(Bitmap bitmap) {
        // A failed download keeps the bundled logo.
        if (bitmap != null)
            mLogoBitmap = bitmap;
    }

    public void downloadLogo(ObjectRunnable<Bitmap> downloadCompleted) {
        // The bundled logo is set first, so getLogo has a bitmap before any download ends.
        // downloadCompleted runs only when a remote logo is configured.
        mLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.belronex);
        if (Driverauth.getInstance().getLogo() != null)
            mDownloader.download(Driverauth.getInstance().getLogo(), new SplashImageDownloaderRunnable(this, downloadCompleted));
    }

    public Bitmap getLogo() {
        return mLogoBitmap;
    }

    public belroNexDriverPreference getConfiguration() {
        return mConfiguration;
    }

    public void showMessage(String message, boolean failed) {
        // Wraps the text as a notification message.
        com.belroNex.API.Entities.Message msg = new com.belroNex.API.Entities.Message(message);
        showNotificationMessage(new com.belroNex.API.Entities.Message[] { msg });
        // The app is brought forward for NOTICE or INFO messages, unless a payment screen is open
        // or focus suppression is on while booked.
        if (isNotCreditcardPayment() && (msg.getType().compareToIgnoreCase("NOTICE") == 0 || msg.getType().compareToIgnoreCase("INFO") == 0) && (!ClientConfig.getInstance().getFocusSuppress() || !isBooked())) {
            startActivity();
        }
    }

    public void showSpoofingMessage() {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                // Non-cancelable; its only button resets the stack and authenticates again.
                new belroNexAlertDialog(mParent.get()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.spoofing_title) //
                        .setMessage(R.string.spoofing_message) //
                        .setPositiveButton(R.string.spoofing_ok_button, new WeakDialogInterfaceOnClickListener<belroNexActivity>(mParent.get()) {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                View().ensureAuthentication(true);
                            }
                        }).show();
            }
        });
    }

    public void showCreditCards(final ObjectRunnable<Type> callback) {
        if (API() != null)
            API().creditCardTypes(null, R.string.loader_default_title, new WeakResponseRunnable<Type[], belroNexActivity>(this, callback) {
                @Override
                public void run(APIResponse<Type[]> result) {
                    mParent.get().creditCardTypes(result, (ObjectRunnable<Type>) mData);
                }
            });
    }

    protected void creditCardTypes(final APIResponse<Type[]> result, final ObjectRunnable<Type> callback) {
        if (result == null || !result.succeded() || result.getResponse() == null)
            showError(result);
        else
            setVisibleView(PickerView.class, new ObjectRunnable<PickerView>() {
                @Override
                public void run(PickerView value) {
                    Type[] response = result.getResponse();
                    // Names are built in the same order as the types, so index i in names matches
                    // index i in response.
                    String[] names = new String[response.length];
                    int cnt = 0;
                    for (Type u : response) {
                        names[cnt] = u.getName();
                        cnt++;
                    }
                    value.setValues(belroNexActivity.this.getString(R.string.card_select_card_type_title), names, response, callback);
                }
            });
    }

    public void showCardFieldPickerView(final CardField field, final String parentvalue, final ObjectRunnable<String> callback) {
        setVisibleView(PickerView.class, new ObjectRunnable<PickerView>() {
            @Override
            public void run(PickerView value) {
                // A field with a parent takes its values from the entry for parentvalue; with no
                // such entry, nothing is set on the picker.
                ArrayList<CardFieldValue> vals = field.getValues();
                if (field.getParent() != null) {
                    vals = null;
                    if (field.getValuesHash().containsKey(parentvalue))
                        vals = field.getValuesHash().get(parentvalue).getValues();
                }
                if (vals != null) {
                    String[] names = new String[vals.size()];
                    String[] ids = new String[vals.size()];
                    for (int i = 0; i < vals.size(); i++) {
                        CardFieldValue val = vals.get(i);
                        // A null value leaves null at that index in both arrays.
                        if (val == null)
                            continue;
                        names[i] = val.getName();
                        ids[i] = val.getValue();
                    }
                    value.setValues(field.getPlaceholder(), ids, names, callback);
                }
            }
        });
    }

    public static SparseArray<Zone> getZones() {
        // Built on first use and kept until stop, so zones added to the database later are not
        // seen before then.
        if (mZones == null) {
            mZones = new SparseArray<Zone>();
            Zone[] zonesList = belroNexDatabase.getInstance().getZones();
            for (Zone zone : zonesList) {
                mZones.put(zone.getID(), zone);
            }
        }
        return mZones;
    }

    public Driver getCurrentResponse() {
        return mCurrentResponse;
    }

    public boolean isOnline() {
        return mCurrentResponse != null && mCurrentResponse.getStatus() == DriverStatus.Online;
    }

    public boolean isBooked() {
        return mCurrentResponse != null && mCurrentResponse.getStatus() == DriverStatus.Booked;
    }

    public boolean isPOB() {
        // POB only counts while Booked, with an active booking that is past POB.
        if (isBooked()) {
            Booking request = getActiveRequest();
            return request != null && (request.isAfterPOB());
        }
        return false;
    }

    public boolean isOfflineWithReason(boolean checkReason) {
        // True with no reply yet. When offline on a LongBreak or ShortBreak, it counts as offline
        // only when checkReason is false. Example: offline on ShortBreak gives false with
        // checkReason and true without it.
        return mCurrentResponse == null || (mCurrentResponse.getStatus() == DriverStatus.Offline && !((mCurrentResponse.getReason() == DriverStatusOfflineReason.LongBreak || mCurrentResponse.getReason() == DriverStatusOfflineReason.ShortBreak) && checkReason));
    }

    public boolean isOffline() {
        return mCurrentResponse != null && mCurrentResponse.getStatus() == DriverStatus.Offline;
    }

    public <View extends belroNexBaseView> boolean isView(Class<View> viewClass) {
        if (mViewStackLockSync == null)
            return false;
        mViewStackLockSync.lock();
        try {
            // checks the view on top of the stack
            return (viewClass.isInstance(mViewStack.size() > 0 ? mViewStack.get(mViewStack.size() - 1) : null));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mViewStackLockSync == null)
                return false;
            mViewStackLockSync.unlock();
        }
        return true;
    }

    @Override
    public <D, V extends DevicesView> void showDevicesView(final IDeviceSelected<D> selectedDevice, final String name, final Object data, Class<V> viewClass) {
        System.out.println("WILL SHOW BLUETOOTH DEVICES !!!!!!!!!!!");
        // Skipped when a view of that class is already on top, so repeated requests do not rebuild
        // it.
        if (!isView(viewClass)) {
            setDisableShowMeterTimer(true);
            System.out.println("SHOWING BLUETOOTH DEVICES !!!!!!!!!!!");
            setVisibleView(viewClass, true, new ObjectRunnable<V>() {
                @Override
                public void run(V view) {
                    System.out.println("SETTING BLUETOOTH DEVICES !!!!!!!!!!!");
                    view.show(selectedDevice, name, data);
                }
            });
        }
    }

    public void backToActive() {
        ViewFactory.getInstance().getView(ActiveBookingView.class).backToActive();
    }

    public void setDisableShowMeterTimer(boolean disable) {
        mDisableShowMeterTimer = disable;
    }

    public boolean getDisableShowMeterTimer() {
        return mDisableShowMeterTimer;
    }

    public void resetActiveMeterTimer() {
        ViewFactory.getInstance().getView(ActiveBookingMeterView.class).resetShowTimer();
    }

    public void free() {
        ActiveBookingView view = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (view != null)
            view.free();
    }

    public boolean isMeterAvailable() {
        return ViewFactory.getInstance().getView(ActiveBookingView.class).isMeterAvailable();
    }

    public void resumeMeter() {
        ActiveBookingMeterView view = ViewFactory.getInstance().getView(ActiveBookingMeterView.class);
        if (view != null)
            view.resumeMeter();
    }

    public FareCalculator getMeter() {
        // Taken from the meter view the first time that view exists, and kept afterwards.
        if (mCalculator == null) {
            ActiveBookingMeterView view = ViewFactory.getInstance().getView(ActiveBookingMeterView.class);
            if (view != null)
                mCalculator = view.getFareCalculator();
        }
        return mCalculator;
    }

    public double getDetailedExtras() {
        ActiveBookingView view = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (view != null)
            return view.getDetailedExtras();
        return 0;
    }

    public boolean allowBids() {
        ActiveBookingView view = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (view != null)
            return view.allowBids();
        return false;
    }

    public double getSurcharges() {
        ActiveBookingView view = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (view != null)
            return view.getSurcharges();
        return 0;
    }

    @Override
    public <D> void showDevicesList(IDeviceSelected<D> selectedDevice, String title, Object data, Class<D> devClass, IDevicesViewProvider resId) {
        // Created once. resId, when given, supplies the view; otherwise the view class is chosen
        // from the device class.
        if (mDeviceSelector == null)
            mDeviceSelector = new DeviceSelector<D>(this);
        mDeviceSelector.showDeviceSelector(title, selectedDevice, data, resId == null ? getViewClass(devClass) : resId.getView());
    }

    // picks the devices view matching the device type
    private <D> Class getViewClass(Class<D> clazz) {
        // isAssignableFrom is true when clazz is the device class or one of its supertypes. Any
        // other class gives null.
        if (clazz.isAssignableFrom(BluetoothDevice.class))
            return BluetoothDevicesView.class;
        else if (clazz.isAssignableFrom(UsbDevice.class)) {
            return USBSerialDevicesView.class;
        } else
            return null;
    }

    public void showDeviceStatus(final belroNexMeterConnectionStatus status, final String name, final boolean connected) {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                mParent.get().showDeviceStatusInternal(status, name, connected);
            }
        });
    }

    private void showDeviceStatusInternal(belroNexMeterConnectionStatus status, String deviceName, boolean connected) {
        // One notification view is reused for every status; addNotification skips it while it is
        // attached.
        if (mDeviceDisconnectedView == null)
            mDeviceDisconnectedView = new DeviceDisconnectedView(getApplicationContext(), this);
        addNotification(mDeviceDisconnectedView);
        mDeviceDisconnectedView.show();
        mDeviceDisconnectedView.setStatus(status, deviceName, connected);
    }

    public void removeDeviceDisconnected() {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                mParent.get().removeDeviceDisconnectedInternal();
            }
        });
    }

    private void removeDeviceDisconnectedInternal() {
        // Hidden before removal; the view object is kept for reuse.
        if (mDeviceDisconnectedView != null) {
            mDeviceDisconnectedView.hide();
            removeNotification(mDeviceDisconnectedView);
        }
    }

    public void showPIMDeviceDisconnected(final PIMConnectionStatus status, final String name) {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                mParent.get().showPIMDeviceDisconnectedInternal(status, name);
            }
        });
    }

    private void showPIMDeviceDisconnectedInternal(PIMConnectionStatus status, String deviceName) {
        if (mPIMDeviceConnectionStatusView == null)
            mPIMDeviceConnectionStatusView = new PIMDeviceConnectionStatusView(getApplicationContext(), this);
        addNotification(mPIMDeviceConnectionStatusView);
        mPIMDeviceConnectionStatusView.show();
        mPIMDeviceConnectionStatusView.setStatus(status, deviceName);
    }

    public void removePIMDeviceDisconnected() {
        this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                mParent.get().removePIMDeviceDisconnectedInternal();
            }
        });
    }

    private void removePIMDeviceDisconnectedInternal() {
        if (mPIMDeviceConnectionStatusView != null) {
            mPIMDeviceConnectionStatusView.hide();
            removeNotification(mPIMDeviceConnectionStatusView);
        }
    }

    private void startUserInteraction() {
        // Called on every user interaction and on a home reset. Closes the warning, sets the count
        // to -1 so pending ticks do nothing, and cancels the countdown. When the configured timer
        // is non-zero, it re-arms the idle check: 300 gives 300000 ms.
        ensureInactivityClosed();
        try {
            mInactivityTimes = -1;			
            // Before initializeHandlers there is no handler to post to.
            if (mDimHandler == null)
                return;
            mDimHandler.removeCallbacks(mInactivityTimer);
            if (ClientConfig.getInstance().getInactivityTimer() != 0) {
                mDimHandler.removeCallbacks(mInactivity);
                mDimHandler.postDelayed(mInactivity, ClientConfig.getInstance().getInactivityTimer() * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }		
    }

    private void ensureInactivityClosed() {
        if (mViewStackLockSync == null)
            return;
        mViewStackLockSync.lock();
        belroNexBaseView inview = null;
        try {
            belroNexBaseView found = ViewFactory.getInstance().getView(InactivityView.class, false);
            // Only a visible warning is closed; its popup flag is cleared before leaving it.
            if ((found != null) && (found.getVisibility() == View.VISIBLE)) {
                inview = found;
                inview.setPopup(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mViewStackLockSync == null)
                return;
            mViewStackLockSync.unlock();
        }
        if (inview != null)
            showPreviousView(inview.getClass());
    }

    public boolean isActive() {
        return mActive;
    }

    public belroNexMeterState getState() {
        // Offline is checked first, then the meter's own state if a meter exists, then VACANT when
        // online, else NOT_AVAILABLE. So a booked driver without a meter is NOT_AVAILABLE.
        if (isOffline())
            return belroNexMeterState.DISABLED;
        if (getMeter() != null)
            return getMeter().getState();
        else if (isOnline())
            return belroNexMeterState.VACANT;
        return belroNexMeterState.NOT_AVAILABLE;
    }

    public int getActiveId() {
        if (mActiveBooking != null)
            return mActiveBooking.getID();
        return 0;
    }

    public int getActiveRequestId() {
        if (mActiveBooking != null)
            return mActiveBooking.getRequestId();
        return 0;
    }

    public int getActiveRequestPlace() {
        if (mActiveBooking != null)
            return mActiveBooking.getRequestPlace();
        return 0;
    }

    public String getActivePermaId() {
        if (mActiveBooking != null)
            return String.format("%d%s", mActiveBooking.getRequestId(), getRequestPlaceLetters(mActiveBooking.getRequestPlace()));
        return null;
    }

    public DriverStatus getDriverStatus() {
        if (API() != null)
            return API().getDriverStatus();
        return DriverStatus.Unknown;
    }

    public DriverStatusOfflineReason getDriverStatusReason() {
        if (API() != null)
            return API().getDriverStatusReason();
        return DriverStatusOfflineReason.Unknown;
    }

    // Encodes the place number as letters (1 = A ... 26 = Z), lowest letter first
    private String getRequestPlaceLetters(int requestPlace) {
        String result = "";
        int temp;
        // Traces: 28 gives temp 2, so 'B', then div (28 - 2) / 26 = 1 gives 'A', so "BA". 26 gives
        // temp 0, taken as 26, so 'Z', then div 0, giving "Z". A place of 0 or less gives an empty
        // string.
        for (int div = requestPlace; div > 0; div = (div - temp) / 26) {
            temp = div % 26;
            if (temp == 0)
                temp = 26;
            // Adding 64 maps 1 to 'A' in ASCII.
            result += (char)(temp + 64);
        }
        return result;
    }

    public void clearBookingChannel() {
        // Destroyed before it is forgotten, so it stops receiving.
        if (mBookingChannel != null)
            mBookingChannel.destroy();
        mBookingChannel = null;
    }

    public BookingChannel getBookingChannel() {
        // Created lazily, only for an active booking with a channel name, and reused until
        // cleared.
        if ((mActiveBooking != null) && (mActiveBooking.getPubsubChannel() != null) && mBookingChannel == null)
            mBookingChannel = ChannelManager.BookingChannel(this, mActiveBooking.getPubsubChannel());
        return mBookingChannel;
    }

    public void setOrientation(int orientation) {
        // With the flip preference, portrait becomes reverse portrait and landscape becomes
        // reverse landscape.
        if ((orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) && belroNexDriverPreference.getInstance().getFlipApp())
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        if ((orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && belroNexDriverPreference.getInstance().getFlipApp())
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // The resources' orientation is updated at once, before the rotation arrives.
        getResources().getConfiguration().orientation = getConfigOrientation(orientation);
        setRequestedOrientation(orientation);
    }

    public void startPrinter(PrinterType printerType) {
        // The type is saved even when a printer already exists; the EPSON flag only matters when a
        // printer is created.
        belroNexDriverPreference.getInstance().setPrinterType(printerType);		
        if (mPrinter == null) {
            ArrayList<String> addresses = null;
            // A Bluetooth meter's address, looked up by the meter's name, is handed to the
            // printer.
            if ((belroNexMeterManager.getInstance() != null) && (PushedConfig().getMeterType() == MeterType.Bluetooth)) {
                addresses = new ArrayList<String>();
                addresses.add(belroNexDriverPreference.getInstance().getMeterAddress(belroNexMeterManager.getInstance().getName()));
            }
            mPrinter = new BTPrinter(this, printerType == PrinterType.EPSON, addresses);
        }
        mPrinter.start();
    }

    public void stopPrinter() {
        // Stops and forgets the printer, then resets the saved printer and type.
        if (mPrinter != null)
            mPrinter.stop();
        mPrinter = null;
        belroNexDriverPreference.getInstance().setPrinter(null);
        belroNexDriverPreference.getInstance().setPrinterType(PrinterType.DEFAULT);
    }

    public void togglePrinter() {
        // Restarts the current printer; with none, nothing happens.
        if (mPrinter != null) {
            mPrinter.stop();
            mPrinter.start();
        }
    }

    public boolean isPrinterConnected() {
        return hasPrinter() && (getPrinter().getPrinterState() == ConnectionState.CONNECTED);
    }

    public void printTest(final IPrintListener listener) {
        IPrint printer = getPrinter();
        if (printer == null)
            return;
        printTestInternal(printer, listener);
    }

    private void printTestInternal(final IPrint printer, final IPrintListener listener) {
        // Prints a fixed sample shift report once the printer is ready. An init error goes
        // straight to the listener and nothing is printed.
        printer.initPrinter(new IPrintInitListener() {

            @Override
            public void printerInit(final PrinterError error) {
                if (error != PrinterError.None) {
                    listener.onPrintFinish(error);
                    return;
                }
                printer.printText("Example Cab Co", TextAlign.CENTER, true, false, false, true, false);
                printer.printText("CURRENT SHIFT REPORT", TextAlign.CENTER, false, false, false, true, false);
                printer.lineFeed();
                printer.printText("04/03/2016 16:25", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("Driver Number", "6464", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("Shift Start", "04/03/2016 15:47", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("Hours Total", "1:27", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("Total Paid Distance", "0.00", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("Total Fares", "0.00", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("Total Extras", "0.00", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("Total Tolls", "0.00", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("Total Tips", "0.00", TextAlign.CENTER, false, false, false, false, false);
                printer.lineFeed();
                printer.printValue("Total Earned", "0.00", TextAlign.CENTER, false, false, false, true, false);
                printer.lineFeed();
                printer.printValue("Cash Collected", "0.00", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("On Card", "0.00", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("On Account", "0.00", TextAlign.CENTER, false, false, false, false, false);
                printer.printValue("No of Hirings", "1", TextAlign.CENTER, false, false, false, false, false);
                printer.feedPapercut();
                printer.print(listener);
            }
        });
    }

    public boolean hasPrinter() {
        return getPrinter() != null;
    }

    public IPrint getPrinter() {
        // The activity's own printer comes first, then the meter manager when it can print, else
        // null.
        if (mPrinter != null)
            return mPrinter;
        else if ((belroNexMeterManager.getInstance() != null) && IPrint.class.isInstance(belroNexMeterManager.getInstance()))
            return (IPrint) belroNexMeterManager.getInstance();
        return null;
    }

    public void printReceipt(final int receiptId) {
        // Needs the service; the receipts print on success, otherwise the error shows.
        API().getReceipt(receiptId, R.string.loader_default_title, new WeakResponseRunnable<Receipt[], belroNexActivity>(this) {
            @Override
            public void run(APIResponse<Receipt[]> response) {
                if (response != null && response.succeded())
                    mParent.get().printReceipts(response.getResponse(), false, 0);
                else mParent.get().showError(response);
            }
        });
    }

    private void printReceipts(final Receipt[] receipts, final boolean driverCopy, final int index) {
        // Prints receipts one after another, each started by the previous one's finish. Past the
        // end, if driver copies are enabled and this was the client pass, the list starts again as
        // the driver copy. Example: two receipts with driver copy on print client 0, client 1,
        // driver 0, driver 1. The copy label is set only when driver copies are enabled.
        if ((receipts == null) || (receipts.length == 0) || (index >= receipts.length)) {
            if (!driverCopy && belroNexDriverPreference.getInstance(this).getPrintDriverCopy())
                printReceipts(receipts, true, 0);
            return;
        }
        String label = null;
        if (belroNexDriverPreference.getInstance(this).getPrintDriverCopy())
            label = getString(driverCopy ? R.string.receipt_driver_copy : R.string.receipt_client_copy);
        printReport(receipts[index].getXML(), label, new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                printReceipts(receipts, driverCopy, index + 1);
            }
        });
    }

    public void printReport(String xml, String copy, Runnable onFinish) {
        IPrint printer = getPrinter();
        // Without a printer nothing prints, and onFinish is not run.
        if (printer == null)
            return;
        // XMLPrinter returning false means the report could not start; an error dialog is shown.
        if (!new XMLPrinter(this, printer).print(xml, copy, onFinish))
            showError(R.string.printer_error);
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
    public void startGPSInternal() {
        // Starts GPS and adds a new accuracy averager as a listener.
        GPS().start();
        mGPSAccuracy = new GPSAccuracy();
        GPS().addActionListener(mGPSAccuracy);
    }

    public void startGPS() {
        // Runs startGPSInternal only once the location permissions are granted.
        belroNexActivityPermissionsDispatcher.startGPSInternalWithPermissionCheck(this);
    }

    @NeedsPermission({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG})
    public void startServiceInternal() {
        // Only reached with the phone permissions granted; if they are denied, the service is
        // never started.
        startServiceProc();
    }

    private void startService() {
        belroNexActivityPermissionsDispatcher.startServiceInternalWithPermissionCheck(this);
    }

    @OnShowRationale({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG})
    void showRationaleForPHONE(final PermissionRequest request) {
        new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.permission_error_title).setMessage(R.string.permission_phone_rationale)
        .setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((PermissionRequest)mData).proceed();
            }
        }).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((PermissionRequest)mData).cancel();
            }
        }).show();
    }

    @OnPermissionDenied({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG})
    void showDeniedForPHONE() {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_phone_denied, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @OnNeverAskAgain({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG})
    void showNeverAskForPHONE() {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_phone_neverask, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results to the dispatcher, which calls the matching annotated method.
        belroNexActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
    void showRationaleForCamera(final PermissionRequest request) {
        new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.permission_error_title).setMessage(R.string.permission_location_rationale)
        .setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((PermissionRequest)mData).proceed();
            }
        }).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((PermissionRequest)mData).cancel();
            }
        }).show();
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
    void showDeniedForLocation() {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_location_denied, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
    void showNeverAskForLocation() {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_location_neverask, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @NeedsPermission({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
    public void sendSMSInternal(String number, String message) {
        SMS.getInstance().sendSMS(number, message);
    }

    public void sendSMS(String number, String message) {
        // Sends only once the SMS permissions are granted.
        belroNexActivityPermissionsDispatcher.sendSMSInternalWithPermissionCheck(this, number, message);
    }

    @OnShowRationale({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
    void showRationaleForSMS(final PermissionRequest request) {
        new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.permission_error_title).setMessage(R.string.permission_sms_rationale)
                .setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PermissionRequest)mData).proceed();
                    }
                }).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PermissionRequest)mData).cancel();
                    }
                }).show();
    }

    @OnPermissionDenied({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
    void showDeniedForSms() {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_sms_denied, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @OnNeverAskAgain({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
    void showNeverAskForSms() {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                Toast.makeText(mParent.get(), R.string.permission_sms_neverask, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showExtrasView(double rate, ExtraCharge[] extras, int segment, ObjectRunnable<ExtraCharge[]> callback) {
        setDisableShowMeterTimer(true);
        // The extras are copied so the view edits its own copies and the caller's array is left as
        // it was.
        final ExtraCharge[] clonedExtraCharges = cloneExtras(extras);
        WeakObjectRunnable<belroNexActivity, ExtrasView> visibleViewRunnable = new WeakObjectRunnable<belroNexActivity, ExtrasView>(this) {
            @Override
            public void run(ExtrasView extrasView) {
                extrasView.setCallback(rate, clonedExtraCharges, segment, callback);
            }
        };
        setVisibleView(ExtrasView.class, false, true, visibleViewRunnable);
    }

    private ExtraCharge[] cloneExtras(ExtraCharge[] extras) {
        // Null in gives null out; each entry is copied through ExtraCharge's copy constructor.
        if (extras == null)
            return null;

        ExtraCharge[] clonedExtraCharges = new ExtraCharge[extras.length];
        for (int i = 0; i < extras.length; i++) {
            clonedExtraCharges[i] = new ExtraCharge(extras[i]);
        }

        return clonedExtraCharges;
    }

    @Override
    public void onStatusChanged(Status status) {
        // Offline from the status provider: MarkUnavailable puts an online driver on ShortBreak,
        // and GenerateStreetBooking hires a street job unless the driver is already booked. Any
        // other status brings an offline driver online.
        if (status == Status.Offline) {
            if (PushedConfig().getStatusProviderAction() == StatusProviderAction.MarkUnavailable) {
                if (isOnline() && (API() != null)) {
                    API().offline(DriverStatusOfflineReason.ShortBreak, 0, 0, 0, true, 0, null);
                }
            } else if ((PushedConfig().getStatusProviderAction() == StatusProviderAction.GenerateStreetBooking) && !isBooked()) {
                hire(false, false, new WeakResponseRunnable<Driver, belroNexActivity>(this) {				
                    @Override
                    public void run(APIResponse<Driver> response) {
                        if ((response == null) || !response.succeded())
                            mParent.get().showError(response);
                    }
                });
            }
        } else if (isOffline() && (API() != null))
            API().online(0);
    }

    private void hire(final boolean notHired, final boolean test, final ResponseRunnable<Driver> responseRunnable) {
        // Clears PIM data, then hires straight away or, when street jobs need a destination, after
        // the driver picks one. The chosen zone's id is sent, or 0 when no zone was chosen.
        if (PIMManager.getInstance() != null) {
            PIMManager.getInstance().clear();
        }
        if (PushedConfig().getRequireStreetJobDestination()) {
            showDestionationUpdateView(false, new DestionationUpdate<belroNexActivity>(this) {
                @Override
                public void run(Zone zone, Area area, int i) {
                    mParent.get()
                            .hiredInternal(zone != null ? zone.getID() : 0, notHired, test, responseRunnable);
                }
            }, null, 2, true);
        } else {
            hiredInternal(0, notHired, test, responseRunnable);
        }
    }

    private void hiredInternal(int zoneId, boolean notHired, boolean test, ResponseRunnable<Driver> runnable) {
        if (API() != null) {
            // Nothing is sent without the service.
            API().streetJob(test, zoneId, 0, 0, 0, notHired, R.string.loader_default_title, runnable);
        }
    }

    public AudioPrompt AudioPrompt() {
        // Created on first use.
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
        if (mTextToSpeechManager == null) {
            mTextToSpeechManager = TextToSpeechManager.getManager(getApplicationContext());
            // Initialised with the UK locale on first use.
            mTextToSpeechManager.initialize(Locale.UK);
        }
        return mTextToSpeechManager;
    }

    public void checkBluetoothPermisions(Runnable runnable) {
        // Runs runnable only once the Bluetooth permissions are granted.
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
    public void onItemClicked(Integer requestCode, String item) {
    }

    public RoofLight getRooflight() {
        return mRoofLight;
    }

    public void clearRooflight() {
        belroNexDriverPreference.getInstance().setRooflight(null);
        // The saved rooflight is forgotten and the old one stopped before a new one is requested.
        if (mRoofLight != null) {
            mRoofLight.stop();
            mRoofLight = null;
        }
        ensureRooflight();
    }

    public void ensureRooflight() {
        // Registers this activity as the listener and starts the rooflight when RoofLight returns
        // one.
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
        // Forgets the saved provider and requests a new one.
        belroNexDriverPreference.getInstance().setStatusProvider(null);
        mStatusProvider = null;
        ensureStatusProvider();
    }

    public void ensureStatusProvider() {
        mStatusProvider = StatusProvider.getProvider(this, com.belroNex.Util.statusprovider.ConnectionType.Bluetooth);
        if (mStatusProvider != null) {
            mStatusProvider.addListener(this);
            // The connection state drives the driver's status: connecting does nothing, connecting
            // brings an offline driver online, and disconnecting puts an online driver on
            // ShortBreak.
            mStatusProvider.addConnectionListener(new WeakConnectionServiceListener<belroNexActivity>(this) {
                @Override
                public void onConnecting() {

                }

                @Override
                public void onConnected() {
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
        // Chosen once from pushed config and cached. Any value other than the four listed uses the
        // GPS provider.
        if (mDistanceProvider == null) {
            int pref = PushedConfig.getInstance().getDistanceCalculator();

            if (pref == Constants.DISTANCE_CALCULATOR_OBD) {
                mDistanceProvider = new DistanceProvider(this);
            } else if (pref == Constants.DISTANCE_CALCULATOR_AVERAGE) {
                mDistanceProvider = new AverageDistanceProvider(this);
            } else if (pref == Constants.DISTANCE_CALCULATOR_OBD_BACKUP) {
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

        // No provider means not moving.
        if (provider == null) {
            return false;
        }

        return provider.isMoving();
    }

    public boolean isOBDDistanceProvider() {
        int pref = PushedConfig.getInstance().getDistanceCalculator();

        // True for all four non-default calculators, including the average and GPS-backup ones;
        // false only for the default GPS one.
        return (pref == Constants.DISTANCE_CALCULATOR_OBD) ||
                (pref == Constants.DISTANCE_CALCULATOR_AVERAGE) ||
                (pref == Constants.DISTANCE_CALCULATOR_OBD_BACKUP) ||
                (pref == Constants.DISTANCE_CALCULATOR_GPS_BACKUP);
    }

    public void addKeyboardListener(IKeyboardListener keyboardListener) {
        // Needs attachKeyboardListeners to have run, since that creates the list.
        mKeyboardListeners.add(keyboardListener);
    }

    public void removeKeyboardListener(IKeyboardListener keyboardListener) {
        mKeyboardListeners.remove(keyboardListener);
    }

    private void onShowKeyboard(int keyboardHeight) {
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
        // Attached once per instance; later setContent calls keep the same listener.
        if (mKeyboardListenersAttached) {
            return;
        }
        mKeyboardListeners = new ArrayList<IKeyboardListener>();

        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);

        mKeyboardListenersAttached = true;
    }

    public void showPrepaidProgramsView(final boolean fromBooking, final ObjectRunnable<Type> callback) {
        setDisableShowMeterTimer(true);
        // Opened as a popup, with the meter timer disabled.
        setVisibleView(PrepaidProgramsView.class, true, new ObjectRunnable<PrepaidProgramsView>() {
            @Override
            public void run(PrepaidProgramsView object) {
                object.show(fromBooking, callback);
            }
        });

    }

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
        // Opened as a popup.
        setVisibleView(MJMTransactionView.class, true, show);
    }

    public void showPrepaid(boolean check, boolean bypassRules, boolean showFullList) {
        ActiveBookingView active = ViewFactory.getInstance().getView(ActiveBookingView.class);

        if (active != null) {
            active.showPrepaid(check, bypassRules, showFullList);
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
        // The reset runs on the worker handler after 15000 ms.
        getWorkeHandler().postDelayed(new WeakRunnable<belroNexActivity>(this) {
            @Override
            public void run() {
                mLastCanceledBookingId = 0;
            }
        }, 15000);
    }

    private int getConfigOrientation(int screenOrientation) {
        int orientation;
        // Maps screen-orientation requests to configuration values: both landscape forms give
        // landscape, anything else portrait.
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

    public void getCardReader(final ObjectRunnable<CardReaderService> callback) {
        // Fetched from the provider on first use, or again after setCardReader.
        if (mCardReader == null) {
            mCardReader = CardReaderProvider.get();
        }
        // With no reader or one already initialised, the callback runs at once; otherwise it runs
        // after init. callback may be null.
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
        // Only a different reader resets the cached service.
        if (current != cardReader) {
            mCardReader = null;
            CardReaderProvider.set(cardReader);
        }
    }

    @Override
    public void getCardReaderConfig(final String selected, final com.belroNex.CardReader.ConnectionType connectionType, final ObjectRunnable<Map<String, String>> callback) {
        // Bluetooth readers get their config from ConfigProvider; other connection types get null
        // at once.
        if (connectionType == com.belroNex.CardReader.ConnectionType.Bluetooth) {
            ConfigProvider configProvider = new ConfigProvider(this);

            configProvider.getCardReaderConfig(selected, callback);
        } else if (callback != null) {
            callback.run(null);
        }
    }

    /**
     * Subclasses name the floating window class.
     */
    public abstract Class<? extends StandOutWindow> getFloatingClass();
}
