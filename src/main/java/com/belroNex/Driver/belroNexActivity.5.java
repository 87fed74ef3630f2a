package com.belroNex.Driver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Auth;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingArchive;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.driver.settings.Orientation;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Meter.MeterConnectionNotifier;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.LocaleManager;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.PIMConnectionNotifier;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.ThemeManager;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.payment.PaymentDevice;
import com.belroNex.Util.prepaid.PrepaidManager;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.BookingArchiveView;
import com.belroNex.Views.BookingArchivesView;
import com.belroNex.Views.BookingView;
import com.belroNex.Views.BookingsView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.LoginView;
import com.belroNex.Views.OfferAutoAssignWarningView;
import com.belroNex.Views.OfferNotificationView;
import com.belroNex.Views.OfferView;
import com.belroNex.Views.PrinterView;
import com.belroNex.domain.booking.model.BookingStatus;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.acra.ACRA;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public abstract class belroNexActivity extends FragmentActivity implements IActivityListener, Thread.UncaughtExceptionHandler, PickListAlertDialogFragment.OnItemClickedListener, IStatusProviderListener,
        IRooflightListener, IDeviceSelectorViewProvider, ICardReaderConfigProvider {

    private static belroNexService mService;
    private Booking mActiveBooking;
    private Booking mLastActiveBooking;
    private int mLastCanceledBookingId;
    private ReentrantLock mActiveBookingLock = new ReentrantLock();
    private boolean mLoadHomeContent;
    private boolean mCompleted;
    Messenger mServerMessenger;
    Messenger mMessenger = new Messenger(mMessageHandler);
    private boolean mActivityEnabled;

    private Driver mCurrentResponse;
    private belroNexDriverPreference mConfiguration;
    private AtomicBoolean mLoadingDetails = new AtomicBoolean(false);
    private MeterConnectionNotifier mMeterConnectionNotifier;
    private PIMConnectionNotifier mPIMConnectionNotifier;

    /**
     * Carries the target view and the completion callback from the request to its response.
     * clear() releases both after use, so the loader does not keep the view alive.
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
        // Posted to the UI thread, so the stack may be cleared after the checks below have already
        // started.
        if(resetStack)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearViewStack();
                }
            });

        // A service that is not authenticated shows the login view. Without pubnub config the app
        // logs in again with stored credentials. Otherwise it starts directly.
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
                // An empty username or password, or no service, means nothing happens. A null
                // value throws and is reported through ACRA.
                if ( uname.length() != 0 &&
                        pass.length() != 0 &&
                        mService != null) {

                    mService.API().Login(uname, pass, vehicle, cardProvider, cardEtag, false, 0, new WeakResponseRunnable<Auth, belroNexActivity>(this) {
                        @Override
                        public void run(APIResponse<Auth> response) {
                            // The home form is shown whatever the login response contains.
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

        mAppAnalytics.reportCompanyId(mConfiguration.getCompanyId());
        mAppAnalytics.reportVehicleNumber(mConfiguration.getVehicle());

        boolean driverRefPresent = PushedConfig().getInstance().getDriverRef() != null && !PushedConfig().getInstance().getDriverRef().isEmpty();

        if(PushedConfig().getInstance() != null && driverRefPresent)
            mAppAnalytics.reportDriverId(PushedConfig().getInstance().getDriverRef());

        mAppAnalytics.reportDeviceVersions(getAndroidVersion(), "11.92", mConfiguration.getName());

    }

    public void startApplication(APIResponse<Auth> response)
    {
        LocaleManager.getInstance(this).ensureLocale(ClientConfig.getInstance().getLocale());
        belroNexDriverPreference.getInstance().setLocale(ClientConfig.getInstance().getLocale());

        PrepaidManager.getInstance().initialize(this);
        // When a forced theme differs from the current one, only the theme is changed. The rest of
        // startup is not run in this call.
        if (PushedConfig.getInstance().getForceTheme() != 0 &&
                ThemeManager.getInstance().getTheme(this) != PushedConfig.getInstance().getForceThemeId()) {
            ThemeManager.getInstance().changeToTheme(this, PushedConfig.getInstance().getTheme());
        } else {
            // response is null when called from ensureAuthentication, so stats are only set after
            // a login response.
            if (response != null && DriverStats.getInstance() != null)
                DriverStats.getInstance().setStats(response.getResponse().getDriving(),
                        response.getResponse().getLoggedin());

            if (belroNexDriverPreference.getInstance().getPrinter() != null)
                startPrinter(belroNexDriverPreference.getInstance().getPrinterType());

            // In backup mode the driver is set online as part of startup.
            if (ConnectionManager().isBackupMode())
                setOnline();

            // If a device is defined, initialize the device, otherwise start the normal flow.
            if (PushedConfig.getInstance().getPaymentDevice() != null) {

                showLoader(com.belroNex.DriverMC.R.string.loader_default_title, 10L);
                PaymentDevice.init(this, PushedConfig.getInstance().getPaymentDevice());
            } else {
                showHomeForm(true);
                // The config is initialized before config() is called.
                PushedConfig.getInstance().initialize(this, null);
                PushedConfig.getInstance().config();
            }

            ensureRooflight();
            ensureStatusProvider();

            reportStartupAnalytics();
        }
    }

    /**
     * The notifier is created only when a meter manager exists.
     */
    public void initializeMeterConnectionNotification() {
        if (belroNexMeterManager.getInstance() != null)
            mMeterConnectionNotifier = new MeterConnectionNotifier(this, belroNexMeterManager.getInstance());
    }

    /**
     * The notifier is created only when a PIM manager exists.
     */
    public void initializePIMConnectionNotification() {
        if (PIMManager.getInstance() != null)
            mPIMConnectionNotifier = new PIMConnectionNotifier(this, PIMManager.getInstance());
    }

    @Inject AppAnalytics mAppAnalytics;

    public void showHomeForm() {
        showHomeForm(false);
    }

    public void showHomeForm(boolean reset) {

        mAppAnalytics.homeScreenView();

        if (reset) {
            startUserInteraction();

            clearViewStack();

            if (API() != null)
                API().StartSync();

            int orientation = getOrientation();
            // When the current orientation differs from the configured one, the orientation is
            // changed and the home view is not shown here. mLoadHomeContent records that home
            // content is still pending.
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
        // Any value other than LANDSCAPE maps to portrait.
        return mConfiguration.getOrientation() == Orientation.LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public void showOfferView(Offer offer) {
        showOfferView(offer, null);
    }

    public void showOfferView(Offer offer, final ObjectRunnable<Boolean> callback) {
        // A null offer is ignored and no view is shown.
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
        // An open offer view is cancelled before the fullscreen notification replaces it.
        OfferView offerView = ViewFactory.getInstance().getView(OfferView.class);
        if(offerView != null)
            offerView.cancel();

        setVisibleView(OfferNotificationView.class, true, new WeakObjectRunnable<belroNexActivity, OfferNotificationView>(this, offer) {

            @Override
            public void run(OfferNotificationView data) {
                data.setOffer((Offer) mData);
            }
        });
    }

    public void showAutoAssignWarningView() {

        // Without an active booking, the warning is not shown and the activity is not brought
        // forward.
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

        // onResponse travels as the runnable's data and runs in getBookingDetailsResponse only on
        // success.
        mService.API().getBookingDetails(booking.getID(), 0, new WeakResponseRunnable<Booking, belroNexActivity>(this, onResponse) {
            @Override
            public void run(APIResponse<Booking> response) {
                mParent.get().getBookingDetailsResponse(response, (Runnable)mData);
            }
        });
    }

    protected void getBookingDetailsResponse(APIResponse<Booking> response, Runnable onResponse) {
        hideLoader();
        if (response != null && response.succeded() && response.getResponse() != null) {

            // Same swap as in loadBookingDetailsResponse. onResponse also runs while the lock is
            // held, and possibly before the queued UI update.
            mActiveBookingLock.lock();
            try {
                if(mActiveBooking != null)
                    response.getResponse().setArrivedLocation(mActiveBooking.getArrivedLocation());

                mActiveBooking = response.getResponse();
                mLastActiveBooking = mActiveBooking;
                getBookingChannel();

                mActiveBooking.setReloaded(true);
                runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
                    @Override
                    public void run() {
                        ViewFactory.getInstance().getView(ActiveBookingView.class).setBooking(mParent.get().mActiveBooking);
                    }
                });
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
            // On error onResponse is not run.
            showError(response);
        }
    }

    /**
     * This and the following forwarding methods do nothing when no ActiveBookingView exists. Those
     * that return a boolean give false.
     */
    public void makePayment(boolean cardAvailable) {
        ActiveBookingView data = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (data != null)
            data.makePayment(cardAvailable);
    }

    public boolean ensurePaymentTypeSelector(boolean showCompletePrompt) {
        ActiveBookingView data = ViewFactory.getInstance().getView(ActiveBookingView.class);
        if (data != null)
            return data.ensurePaymentTypeSelector(showCompletePrompt);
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
        setVisibleView(ActiveBookingView.class, true, false, new ObjectRunnable<ActiveBookingView>() {

            @Override
            public void run(ActiveBookingView data) {
                data.showDetails();
            }
        });
    }

    public void showBookingForm(final Booking booking, final boolean sameBooking, final boolean reload, final boolean completed) {
        // Only one booking form load runs at a time: the flag is set atomically here and cleared
        // only inside the callbacks below, so calls made while a load is in flight are ignored.
        if(!mLoadingDetails.getAndSet(true)) {

            startActivity();

            setVisibleView(ActiveBookingView.class, true, false, new WeakObjectRunnable<belroNexActivity, ActiveBookingView>(this, new ShowBookingForm(booking, sameBooking, reload, completed)) {

                        @Override
                        public void run(final ActiveBookingView data) {

                            final ShowBookingForm form = ((ShowBookingForm) mData);

                            // When sameBooking is set, no network load is made and the booking is
                            // shown as passed. The same happens when there is no service.
                            if(!form.sameBooking) {
                                if(belroNexActivity.mService != null) {
                                    mParent.get().loadBookingsDetails(form.booking, data, form.completed, form.reload, 0, new WeakObjectRunnable<belroNexActivity, Boolean>(mParent.get(), form) {
                                        @Override
                                        public void run(Boolean result) {

                                            mParent.get().mLoadingDetails.set(false);
                                            mParent.get().hideLoader();

                                            if (result) {
                                                ShowBookingForm form = (ShowBookingForm) mData;
                                                // showReload gets a new form built from the stored
                                                // one, not the instance held as this runnable's
                                                // data.
                                                data.showReload(new ShowBookingForm(form.booking, form.sameBooking, form.reload, form.completed));
                                            }
                                        }
                                    });
                                    // The loader and the loading flag are left to the load
                                    // callback above.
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

                        mParent.get().clearOfferNotificationView();
                    }
                }, false);
        }
    }

    public void loadBookingsDetails(Booking booking, final ObjectRunnable runnable) {
        ActiveBookingView data = ViewFactory.getInstance().getView(ActiveBookingView.class);

        // Uses the activity's mCompleted flag, the booking's own reload flag and the default
        // loader title.
        loadBookingsDetails(booking, data, mCompleted, booking.getReload(), com.belroNex.DriverMC.R.string.loader_default_title, runnable);
    }

    protected void loadBookingsDetails(Booking booking, ActiveBookingView data, boolean completed, boolean reload, int loader, final ObjectRunnable runnable) {
        mService.API().getBookingDetails(booking.getID(), loader, new WeakResponseRunnable<Booking, belroNexActivity>(this,
                new BookingDetailsLoader(data, completed, reload, runnable)) {
            @Override
            public void run(APIResponse<Booking> response) {
                mParent.get().loadBookingDetailsResponse(response, (BookingDetailsLoader)mData);
            }
        });
    }

    protected void loadBookingDetailsResponse(APIResponse<Booking> response, BookingDetailsLoader params) {

        // Stays true unless the booking was handed to the view on the UI thread.
        boolean notLoaded = true;

        if (response != null && response.succeded()) {

            // A completed booking never replaces mActiveBooking; it falls through to the
            // not-loaded path below.
            if (response.getResponse() != null && !params.completed) {

                // The lock covers swapping mActiveBooking and mLastActiveBooking. The UI runnable
                // reads mActiveBooking later, outside the lock.
                mActiveBookingLock.lock();
                try {
                    // The arrived location is copied from the booking being replaced. Replacing
                    // the booking would otherwise drop it.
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
                            // Checked again on the UI thread because the booking may have been
                            // completed or cancelled after the response arrived. In that case the
                            // view is left unchanged and the callback is not run.
                            if(mParent.get().mActiveBooking != null && !isBookingCompeleted(mParent.get().mActiveBooking)) {
                                params.view.setBooking(mParent.get().mActiveBooking);
                                if (params.runnable != null)
                                    params.runnable.run(false);
                            }
                            // Drops the view and callback references once the loader has been
                            // used.
                            params.clear();
                        }
                    });
                    // Set only after the UI runnable has been queued. If anything above throws,
                    // the callback still runs below with true.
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
            showError(response);
        }

        // Reached on a failed response, a missing body, or a completed booking. The callback then
        // gets true, which makes showBookingForm offer a reload.
        if(notLoaded) {
            if (params.runnable != null)
                params.runnable.run(notLoaded);
            params.clear();
        }
    }

    /**
     * A booking counts as completed when its stored status matches COMPLETED, ignoring case, or
     * when its ID equals the last cancelled booking ID.
     */
    public boolean isBookingCompeleted(Booking booking){
        String bookingStatusString = belroNexDatabase.getInstance().getBookingStatus(booking.getID());

        if(BookingStatus.COMPLETED.name().equalsIgnoreCase(bookingStatusString)) {
            return true;
        }
        return mLastCanceledBookingId == booking.getID();
    }

    /**
     * Does nothing while mActivityEnabled is set. With a service messenger, the service is asked
     * by message. Otherwise the activity is launched directly.
     */
    private void startActivity() {
        if (!mActivityEnabled) {
            if (mServerMessenger != null) {
                try {
                    Message activate = Message.obtain(null, 7);
                    // replyTo lets the service answer on this activity's messenger.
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
                // MAIN/LAUNCHER with NEW_TASK and RESET_TASK_IF_NEEDED acts like a launcher tap,
                // bringing the existing task forward.
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Calls the framework overload taking an Intent, not this no-argument method.
                startActivity(intent);
            }
        }
    }

    private Intent getActivityIntent() {
        Class targetClass = ((belroNexApplication) getApplication()).getActivityClass();
        Intent intent = new Intent(belroNexActivity.this, targetClass);
        return intent;
    }

    public void showBookingView(final com.belroNex.API.Entities.Request request)
    {
        mAppAnalytics.bookingScreenView();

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
}
