package com.belroNex.Driver;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.belroNex.API.API;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Account;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.CreditcardPayment;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.DriverMC.R;
import com.belroNex.Net.ConnectionManager;
import com.belroNex.Util.AlertManager;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.payment.PaymentDevice;
import com.belroNex.Util.payment.stripe.PaymentManager;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.View.payment.cardone.CardOneView;
import com.belroNex.Views.ActiveBookingSmsLinkView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.AdminLoginView;
import com.belroNex.Views.CaptureOdometerView;
import com.belroNex.Views.CardView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.InactivityView;
import com.belroNex.Views.LoginView;
import com.belroNex.Views.PanicCancelView;
import com.belroNex.Views.PaymentDeviceSignatureView;
import com.belroNex.Views.PaymentDeviceStatusView;
import com.belroNex.Views.PaymentDriverSignatureView;
import com.belroNex.Views.PaymentSignatureView;
import com.belroNex.Views.WebviewView;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.payment.PaymentDetail;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import permissions.dispatcher.RuntimePermissions;

import wei.mark.standout.StandOutWindow;

/**
 * Base activity for the driver screens. It switches views through setVisibleView and owns the
 * delayed loader dialog, the auto-dimmer, the payment blocker and the error dialogs.
 */
@RuntimePermissions
public abstract class belroNexActivity extends FragmentActivity implements IActivityListener, Thread.UncaughtExceptionHandler, PickListAlertDialogFragment.OnItemClickedListener, IStatusProviderListener, IRooflightListener, IDeviceSelectorViewProvider, ICardReaderConfigProvider {

    /**** FIELDS ************************************************************************************************************************************/
    private InputMethodManager mIMM;

    /**** BRIGHTNESS ********************************************************************************************************************************/
    private ReentrantLock mDimmLockSync = new ReentrantLock();
    private DimRunnable mDimRunnable = new DimRunnable(this);
    private Handler mDimHandler;

    /**** INJECTED **********************************************************************************************************************************/
    @Inject
    AppAnalytics mAppAnalytics;

    /**** LOADER ************************************************************************************************************************************/
    private LoaderRunnable mLoaderRunnable = new LoaderRunnable(this);
    private Handler mLoaderHandler;

    /**** SERVICE ***********************************************************************************************************************************/
    private static belroNexService mService;
    private Driver mCurrentResponse;

    /**** ACTIVE BOOKING ****************************************************************************************************************************/
    private Booking mActiveBooking;

    /**** AUXILIARY ACTIVITY MANAGEMENT *************************************************************************************************************/

    private belroNexDriverPreference mConfiguration;

    /**** NEW OFFERS MANAGEMENT *********************************************************************************************************************/
    private int mLastOfferID = 0;
    private boolean mOfferRead = false;

    /**** LOADER ************************************************************************************************************************************/
    private ShowLoaderRunnable mShowLoaderRunnable = new ShowLoaderRunnable(this);
    private Handler mShowLoaderHandler;
    private ReentrantLock mLoaderLockSync = new ReentrantLock();
    private ProgressDialog mProgress;
    private String mLoaderMessage;

    /**** PAYMENT BLOCKER   *************************************************************************************************************************/
    private belroNexAlertDialog mPaymentBlocker;

    /**************************************************************************************************************************************************/
    /* PAYMENT                                                                                                                                        */
    /**************************************************************************************************************************************************/
    @Override
    public void showCardView(final boolean animated, final int amount, final int tollAmount, final int tipsAmount, final int extrasAmount, final boolean isUberPaymentMethod, final ObjectRunnable<CardView.CardPaymentResult> callback) {
        // Set before either payment path, so both the device flow and the card view start with it
        // disabled.
        setDisableShowMeterTimer(true);
        if (PushedConfig.getInstance().getPaymentDevice() != null) {
            // With no active booking, request ID 0 and an empty perm ID are sent. Note the
            // argument order here: extras, tips, then toll, which differs from this method's
            // parameter order.
            PaymentDevice.getInstance().startPayment(this.mActiveBooking != null ? this.mActiveBooking.getRequestId() : 0, this.mActiveBooking != null ? this.mActiveBooking.getPermId() : "", amount, extrasAmount, tipsAmount, tollAmount, isUberPaymentMethod, new WeakObjectRunnable<belroNexActivity, CardView.CardPaymentResult>(this, callback) {

                @Override
                public void run(final CardView.CardPaymentResult cardPaymentResult) {
                    // mData carries the caller's callback, which may be null.
                    @SuppressWarnings("unchecked")
                    ObjectRunnable<CardView.CardPaymentResult> mData = (ObjectRunnable<CardView.CardPaymentResult>) this.mData;
                    if (mData != null) {
                        mData.run(cardPaymentResult);
                    }
                    // Runs after the caller's callback, whether or not that callback was present.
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
        // getView may return null when the view does not exist; the call is then a no-op.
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

    /**
     * Dismisses any previous blocker so only one is open. The dialog cannot be cancelled, so it
     * stays until dismissPaymentBlockerAlert runs.
     */
    public void initPaymentBlockerAlert() {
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

    /**
     * Clears the field in every case, so repeated calls do nothing after the first.
     */
    public void dismissPaymentBlockerAlert() {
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
            mService.API().createCreditcardPayment(R.string.loader_default_title, new WeakResponseRunnable<CreditcardPayment, belroNexActivity>(this) {

                @Override
                public void run(APIResponse<CreditcardPayment> response) {
                    mParent.get().createCreditCardPaymentResponse(response);
                }
            });
        }
    }

    /**
     * The card view opens only for a successful response with a body. Everything else, including
     * null, goes to showError.
     */
    protected void createCreditCardPaymentResponse(APIResponse<CreditcardPayment> response) {
        if (response != null && response.succeded() && response.getResponse() != null) {
            setVisibleView(CardView.class, new WeakObjectRunnable<belroNexActivity, CardView>(this, response) {

                @SuppressWarnings("unchecked")
                @Override
                public void run(CardView view) {
                    APIResponse<CreditcardPayment> response = (APIResponse<CreditcardPayment>) this.mData;
                    belroNexActivity parent = mParent.get();
                    // Without a service the card view is shown but no payment is started.
                    if (mService != null) {
                        CreditcardPayment cPayment = response.getResponse();
                        belroNexActivity parent1 = mParent.get();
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
                // Requires mService to be set. The handbook query adds type=2; the user manual
                // query below omits it.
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
        // The runnable does nothing; the view only needs to become visible.
        this.setVisibleView(InactivityView.class, runnable);
    }

    /**************************************************************************************************************************************************/
    /* LOADER                                                                                                                                         */
    /**************************************************************************************************************************************************/
    private void showLoaderAction() {
        runOnUiThread(new WeakRunnable<belroNexActivity>(this) {

            @Override
            public void run() {
                mParent.get().showLoaderActionUI();
            }
        });
    }

    /**
     * Runs on the UI thread under the loader lock. Any existing dialog is hidden first, so at most
     * one progress dialog is open, and a dialog is shown only when a message is pending.
     */
    protected void showLoaderActionUI() {
        mLoaderLockSync.lock();
        try {
            hideLoader();

            if (mLoaderMessage != null) {
                mProgress = ProgressDialog.show(this, getString(R.string.loader_default_message), mLoaderMessage);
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
        // The pushed loader timeout is in seconds and converted to milliseconds; 3 becomes 3000.
        this.showLoader(resourceMessageID, PushedConfig.getInstance().getLoaderTimeout() * 1000);
    }

    /**
     * Does not show the dialog immediately. It stores the message and posts a delayed show, so a
     * request that calls hideLoader within the timeout never displays a dialog at all.
     */
    @Override
    public void showLoader(final int resourceMessageID, final long timeout) {
        mLoaderLockSync.lock();
        try {
            // forces showing the loader after a certain time
            hideLoader();
            String loaderMessage = getString(resourceMessageID);
            // In backup mode the backup suffix is appended to the message text.
            if (ConnectionManager().isBackupMode()) {
                loaderMessage += getString(R.string.progress_backup_mode);
            }

            mLoaderMessage = loaderMessage;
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

        // The maximum loader lifetime is one timeout per attempt, the first attempt plus each
        // retry. For example, a timeout of 10 s with 2 retries gives 1000 * 10 * 3 = 30000 ms.
        mLoaderHandler.postDelayed(mLoaderRunnable, 1000 * PushedConfig.getInstance().getTimeout() * (PushedConfig.getInstance().getRetries() + 1));
    }

    /**
     * The lock is reentrant, so showLoader and showLoaderActionUI can call this while they already
     * hold mLoaderLockSync.
     */
    @Override
    public void hideLoader() {
        mLoaderLockSync.lock();
        try {
            if (mProgress != null) {
                // Dismissal is posted to the UI thread and checks mProgress again there, because
                // it may have been replaced or cleared before the post runs.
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
        this.setVisibleView(AdminLoginView.class);
    }

    @Override
    public void showLoginView() {
        // The screen view is recorded before the view switch, even if showing it fails.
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
                // The callback travels through mData and is cast back to Runnable.
                view.show((Runnable) this.mData);
            }
        });
    }

    /**************************************************************************************************************************************************/
    /* ALL OTHER CALLBACKS                                                                                                                            */
    /**************************************************************************************************************************************************/
    public void setOnline() {
        final HomeView homeView = ViewFactory.getInstance().getView(HomeView.class);
        if (homeView != null) {
            // The status and the availability event are applied only when the home view exists.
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
        // The screen dims after 30 s without touches.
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
        // Converts percent to the 0..1 window scale; 50 becomes 0.5.
        final float b = (float) brightness / 100.0f;
        final WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.screenBrightness = b;
        this.getWindow().setAttributes(lp);
    }

    @Override
    public void startAutoAdjustBrightness() {
        this.startAutoAdjustBrightness(belroNexDriverPreference.getInstance(this).getAutoAdjustBrightness());
    }

    @Override
    public void startAutoAdjustBrightness(final boolean isBrightnessEnabled) {
        // Serializes stop and start, so touch events and explicit calls cannot interleave
        // removeCallbacks and postDelayed on the dim handler.
        mDimmLockSync.lock();
        try {
            // stops the current brightness handling
            this.stopInternalAutoAdjustBrightness();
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

    /**
     * Every touch restores the preferred brightness and restarts the dim timer before the event is
     * dispatched.
     */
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
        // Reached only when dispatch threw; the event is then reported as not consumed.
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
        // False until a driver response has been received.
        return (mCurrentResponse != null) && (mCurrentResponse.getBidsCount() > 0);
    }

    @Override
    public boolean areNewOffersOld() {
        final int currentOfferID = mCurrentResponse != null ? mCurrentResponse.getLastOfferID() : -1;
        // True when the last stored offer is still the newest and unread, or when the server
        // reports a newer offer ID. For example, stored 5 and current 5 with mOfferRead false
        // gives true; stored 5 and current 7 gives true; stored 5 and current 5 once read gives
        // false. A null response maps to -1, and a stored ID is never negative, so that case gives
        // false.
        return (((!mOfferRead) && (mLastOfferID != 0)) && (mLastOfferID == currentOfferID)) || (mLastOfferID < currentOfferID);
    }

    private void updateNewOffers() {
        final int currentOfferID = mCurrentResponse != null ? mCurrentResponse.getLastOfferID() : -1;
        // Same test as areNewOffersOld, since && binds tighter than ||. A newer offer ID resets
        // the read flag, so the driver is shown the offers again.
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
        // panic is cancelled only once the server stops reporting it.
        if ((pCancel != null) && pCancel.panicSent() && !mCurrentResponse.getPanic()) {
            pCancel.cancelPanic(true);
        }
    }

    /**************************************************************************************************************************************************/
    /* GENERAL METHODS                                                                                                                                */
    /**************************************************************************************************************************************************/

    @Override
    public void hideKeybord(final android.view.View theView) {
        try {
            // Hides the keyboard only when this view is the active input target; a null view is
            // ignored.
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
        // The resource ID travels through mData and is unboxed on the UI thread, where the dialog
        // is built.
        runOnUiThread(new WeakRunnable<belroNexActivity>(this, resourceMessage) {

            @Override
            public void run() {
                mParent.get().showErrorInternal((Integer) mData);
            }
        });
    }

    protected void showErrorInternal(final int resourceMessage) {
        new AlertDialog.Builder(belroNexActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.api_error_title).setMessage(resourceMessage).setPositiveButton(R.string.api_error_ok, null).show();
    }

    @Override
    public void showError(final APIResponse<?> response) {
        // 0 means no override, so the server's description or the generic text is shown.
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
            // When the server marks the action failed, its title is used unless empty. Its
            // description is used unless a resource message was passed, since 0 means none.
            if ((response != null) && !response.getActionSuccess()) {
                new AlertDialog.Builder(belroNexActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle((response.getActionErrorTitle() != null) && (response.getActionErrorTitle().length() != 0) ? response.getActionErrorTitle() : getString(R.string.api_error_title)).setMessage(resourceMessage == 0 ? response.getActionErrorDescription() : getString(resourceMessage)).setPositiveButton(R.string.api_error_ok, null).show();
            } else {
                // A null response or a successful action falls back to the generic title, and to
                // the generic message when no resource was given.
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
        new AlertDialog.Builder(belroNexActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message).setPositiveButton(R.string.api_error_ok, null).show();
    }

    public void updateHome(final Driver response) {
        // filters the home view response
        final HomeView view = ViewFactory.getInstance().getView(HomeView.class, false);
        if (view != null) {
            view.setResponse(response);
        }
    }

    /**
     * Returns null until the service is set.
     */
    public API API() {
        if (mService == null) {
            return null;
        }
        return mService.API();
    }

    /**
     * The caller must ensure the service is set; this accessor does not check, unlike API().
     */
    public ConnectionManager ConnectionManager() {
        return mService.ConnectionManager();
    }

    public PushedConfig PushedConfig() {
        if (mService == null) {
            return null;
        }
        return mService.PushedConfig();
    }

    /**
     * Same precondition as ConnectionManager(): the service must be set.
     */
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

    public void showFloating(Class<? extends StandOutWindow> service, int rooflightId) {
        // From API 23 dangerous permissions are granted at runtime, so the generated dispatcher
        // checks them before showFloatingInternal runs.
        if (Build.VERSION.SDK_INT >= 23) {
            belroNexActivityPermissionsDispatcher.showFloatingInternalWithPermissionCheck(this, service, rooflightId);
        } else {
            showFloatingInternal(service, rooflightId);
        }
    }
}
