package com.belroNex.Driver;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.Entities.enums.RooflighAction;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.rooflight.RoofLight;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.Util.statusprovider.StatusProvider;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.Views.ActiveBookingOptionsView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.belroNex.Views.OfferView;
import com.belroNex.Views.belroNexBaseView;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;
import com.belroNex.domain.zone.ZoneAccuracy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ACRA;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
abstract public class belroNexActivity extends FragmentActivity implements IActivityListener, Thread.UncaughtExceptionHandler, PickListAlertDialogFragment.OnItemClickedListener, IStatusProviderListener, IRooflightListener, IDeviceSelectorViewProvider, ICardReaderConfigProvider {

    private Driver mCurrentResponse;
    private static belroNexService mService;

    private Booking mActiveBooking;
    private Booking mLastActiveBooking;
    private boolean mCompleted;
    private ReentrantLock mActiveBookingLock = new ReentrantLock();
    private Offer mActiveOffer;

    private List<belroNexBaseView> mViewStack = new Vector<>();

    private RoofLight mRoofLight;
    private ReentrantLock mViewStackLockSync = new ReentrantLock();
    private HashMap<Integer, ZoneAccuracy> mZoneAccuracies = new HashMap<>();
    private int mPlayJobSound;
    private ReentrantLock mJobSoundLock = new ReentrantLock();

    private StatusProvider mStatusProvider;
    private Handler mOfferNoActionHandler;
    private OfferRunnable mOfferNoAction = new OfferRunnable(this);

    private boolean mStoppingApplication = false;

    private AtomicBoolean mLoadingDetails = new AtomicBoolean(false);

    /**
     * Keeps a running average of GPS accuracy for each zone the driver is in, and sends the final
     * value to analytics when the driver leaves the zone. If no analytics instance exists, nothing
     * is tracked.
     */
    private void updateZoneAccuracyInternal(Zone[] mZones, Location location) {
        {
            AppAnalytics ap = getAppAnalytics();
            if (ap == null)
                return;

            HashMap<Integer, Zone> visitedZones = new HashMap<>();
            for (Zone z : mZones) {
                visitedZones.put(z.getID(), z);
            }
            ArrayList<Integer> deleteKeys = new ArrayList<>();
            // A zone still in the current list gets the mean of its stored and current accuracy
            // (for example, 20 and 10 give 15). A zone no longer listed is reported once and then
            // dropped.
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

            // A zone entered for the first time starts from the current fix accuracy. Zones
            // already tracked keep the average updated above.
            for (Zone z : mZones) {
                Integer key = z.getID();
                if (!mZoneAccuracies.containsKey(key))
                    mZoneAccuracies.put(key, new ZoneAccuracy(z.getID(), z.getTitle(), location.getAccuracy()));
            }
        }
    }

    /**
     * Logs in to or out of PIM only when the status changes between two non-Booked states. Going
     * Online logs in and any other change logs out. With no previous response, nothing happens.
     */
    private void reportLoginLogout(Driver mCurrentResponse)
    {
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
        if (DriverStats.getInstance() != null)
            DriverStats.getInstance().update(mCurrentResponse.getStatus());
        if (belroNexMeterManager.getInstance() != null) {
            // In meter modes 2 and 3 an unconnected meter blocks all further handling. Only the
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
            if (getRoofLightTurnOff(result.getRooflighPenaltyAction())) {
                mRoofLight.close();
            } else {
                mRoofLight.open();
            }
        }

        if (mStatusProvider != null) {
            // Going offline with ShortBreak is requested when the driver is online but the status
            // provider reports no connection.
            if (isOnline() && !mStatusProvider.isConnected() && API() != null) {
                API().offline(DriverStatusOfflineReason.ShortBreak, 0, 0, 0, true, 0, null);
            }
        }

        if (result.getSendLog()) {
            ACRA.getErrorReporter().handleSilentException(new Exception("Forced exception for log reporting"));
        }

        updateNewOffers();
        updatePanic();

        if (mService != null && !mService.API().isStoped()) {
            if (result.getStatus() == DriverStatus.Offline || result.getStatus() == DriverStatus.Online)
                ensureActiveNotVisible(null, mActiveBooking != null ? mActiveBooking.getID() : 0);
            boolean card = isNotCreditcardPayment();
            // A reloaded booking is processed at once and skips comment, message and offer
            // handling for this update.
            if (result.getStatus() == DriverStatus.Booked && result.getBooking() != null && result.getBooking().getReload()) {
                processBooking(result);
                return;
            } else if (result.getStatus() == DriverStatus.Offline || (result.getStatus() == DriverStatus.Booked && (result.getOffers() == null || result.getOffers().length <= 0))) {
                ensureOfferNotVisible();
            }
            if (card && result.getComment() != null) {
                if (showCommentView(result.getComment())) {
                    startActivity();
                    updateHome(mCurrentResponse);
                    return;
                }
            }
            if (card && result.getMessages() != null) {
                ArrayList<com.belroNex.API.Entities.Message> messagesList = new ArrayList<>();
                for (com.belroNex.API.Entities.Message m : result.getMessages()) {
                    if (m.getType().compareToIgnoreCase("NOTICE") == 0 || m.getType().compareToIgnoreCase("INFO") == 0) {
                        messagesList.add(m);
                    }
                }
                if (messagesList.size() > 0) {
                    com.belroNex.API.Entities.Message[] messages = new com.belroNex.API.Entities.Message[messagesList.size()];
                    messagesList.toArray(messages);
                    if (showNotificationMessage(messages)) {
                        // With focus suppression on, a booked driver gets the message view without
                        // the activity being brought to front.
                        if (!ClientConfig.getInstance().getFocusSuppress() || !isBooked()) {
                            startActivity();
                        }
                        updateHome(mCurrentResponse);
                        return;
                    }
                }
            }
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

    /**
     * Returns false (light stays on) when the driver is Online, Offline for a penalty with the
     * TurnOn action, or Booked on an arrived booking with the arrive action TurnOn. In every other
     * case the light is turned off.
     */
    private boolean getRoofLightTurnOff(RooflighAction rooflighPenaltyAction) {
        if (mCurrentResponse.getStatus() == DriverStatus.Offline && mCurrentResponse.getReason() == DriverStatusOfflineReason.Penalty && rooflighPenaltyAction == RooflighAction.TurnOn)
            return false;
        if (mCurrentResponse.getStatus() == DriverStatus.Online)
            return false;
        if (mCurrentResponse.getStatus() == DriverStatus.Booked && PushedConfig().getRooflighArriveAction() == RooflighAction.TurnOn && isBookingArrived())
            return false;

        return true;
    }

    private boolean isBookingArrived() {
        if (mCurrentResponse.getBooking() == null)
            return false;
        return Booking.Status.ARRIVED.name().equalsIgnoreCase(mCurrentResponse.getBooking().getStatus());
    }

    private void processBooking(Driver result) {
        Booking booking = result.getBooking();
        if (booking != null) {
            if (booking.getSms() != null)
                booking.getSms().send(belroNexActivity.this);
            boolean updated = false;
            boolean equal = false;
            try {
                mActiveBookingLock.lock();
                // The booking counts as equal only if it has the same ID, the same status ignoring
                // case, and no reload flag. An equal booking does not replace the active one.
                if (mActiveBooking != null && booking.getID() == mActiveBooking.getID()) {
                    String ost = booking.getStatus();
                    String nst = mActiveBooking.getStatus();
                    if (ost.compareToIgnoreCase(nst) == 0) {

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
                    mCompleted = false;
                    clearBookingChannel();
                    // The arrived location of the previous active booking is copied onto the
                    // incoming one before it replaces it.
                    if (mActiveBooking != null) {
                        booking.setArrivedLocation(mActiveBooking.getArrivedLocation());
                    }
                    mActiveBooking = booking;
                    mLastActiveBooking = mActiveBooking;
                    mLoadingDetails.set(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleException(e);
            } finally {
                // The lock is released in finally so that a failure while swapping bookings cannot
                // leave later callers blocked.
                mActiveBookingLock.unlock();
            }
            updateBookingStatusAlert(booking);
            boolean activeBooking = isActiveBookingVisible();
            // A completed booking closes the active view. Otherwise the form is shown only if the
            // booking changed or is not on screen.
            if (BookingStatus.COMPLETED.name().equalsIgnoreCase(booking.getStatus()) || isBookingCompeleted(booking)) {
                ensureActiveNotVisible(null, mActiveBooking != null ? mActiveBooking.getID() : 0);
            } else if (updated || !activeBooking) {
                if (activeBooking && (isMeterActiveView() || getDisableShowMeterTimer())) {
                    loadBookingsDetails(booking, ViewFactory.getInstance().getView(ActiveBookingView.class), mCompleted, booking.getReload(), 0, null);
                } else {
                    showBookingForm(mActiveBooking, equal, booking.getReload(), mCompleted);
                }
            }
        }
    }

    private void processOffers(Driver result) {

        Offer[] offers = result.getOffers();
        if (offers != null && offers.length > 0) {
            // This sorts the offers array in place through its list view. Within one workflow type
            // the higher ID comes first, and JOB workflows come after all other types.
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
            // Only the first offer with a prompt is shown. If none has one, the active offer is
            // cleared.
            for (Offer o : offers) {
                if (o.getPrompt()) {
                    offer = o;
                    break;
                }
            }
            if (offer != null) {
                // An offer with the same workflow type and booking ID as the active one is treated
                // as already shown. It does not restart the sound or the timeout.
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
        if (mActiveOffer == null) {
            ensureOfferNotVisible();
            updateCurrentView();
        }

    }

    private boolean isOfferVisible() {
        if (mViewStackLockSync == null)
            return false;
        mViewStackLockSync.lock();
        try {
            // An empty view stack throws here. The exception is caught and the method returns
            // false.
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

    /**
     * Restarts the no-action timer. The timeout is in seconds, so 30 posts the runnable after
     * 30000 ms.
     */
    public void startOfferNoAction() {
        stopOfferNoAction();
        if (mActiveOffer != null)
            mOfferNoActionHandler.postDelayed(mOfferNoAction, mActiveOffer.getTimeout() * 1000);
    }

    public void stopOfferNoAction() {
        if (mOfferNoActionHandler != null && mOfferNoAction != null)
            mOfferNoActionHandler.removeCallbacks(mOfferNoAction);
    }

    private void noOfferNotification() {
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
        if (result == null || (result != null && !result.succeded())) {
            showError(result);
        }
        // The active offer is cleared even when the no-action request fails.
        mActiveOffer = null;
    }

    /**
     * Sets the beep counter to 8. A new thread starts only when no countdown was running. A repeat
     * call while beeping just resets the count, so the beeps last longer.
     */
    private void startAlertJob() {
        mJobSoundLock.lock();
        boolean notPlaying = mPlayJobSound <= 0;
        try {
            mPlayJobSound = 8;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mJobSoundLock.unlock();
        }
        if (!notPlaying) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // The thread beeps about every 2 s until the counter reaches 0, which is
                    // roughly 16 s for a count of 8. stopAlertJob ends the loop after the current
                    // sleep.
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
            // Setting the counter to 0 makes the beep thread leave its loop on its next check.
            mPlayJobSound = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mJobSoundLock.unlock();
        }
    }


    /**
     * A broker_booking_id of 0 clears any active booking. Any other value clears only the booking
     * with that ID. Meter and PIM data are cleared either way.
     */
    public <E extends belroNexBaseView> void ensureActiveNotVisible(Class<E> forceClose, int broker_booking_id) {
        setOrientation(getOrientation());
        if (mViewStackLockSync == null)
            return;
        mViewStackLockSync.lock();
        ActiveBookingView abv = null;
        belroNexBaseView current = null;
        try {
            abv = ViewFactory.getInstance().getView(ActiveBookingView.class, false);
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
                if (!isBookingCompeleted(mActiveBooking))
                    abv.clearBooking();
                if (current == null && forceClose != null)
                    current = ViewFactory.getInstance().getView(forceClose);
                // With no visible active view and no forceClose class, the top of the view stack
                // is the view that is closed.
                if (current == null)
                    current = mViewStack.get(mViewStack.size() - 1);
                showPreviousView(HomeView.class, current.getClass());
                // View changes and the GPS interval reset run on the UI thread. The view is passed
                // in as data rather than used directly.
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

    /**
     * With no active booking there is nothing to clear, whatever the ID.
     */
    private boolean shouldClearBooking(int broker_booking_id) {
        return mActiveBooking != null && (broker_booking_id == 0 || mActiveBooking.getID() == broker_booking_id);
    }

    /**
     * Both offer views are hidden and taken off the view stack under the stack lock. Then the
     * alert sound and the no-action timer are stopped.
     */
    private void clearOfferNotificationView() {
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
}
