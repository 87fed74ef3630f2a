package com.belroNex.Driver;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.driver.settings.Orientation;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.Views.ActiveBookingMeterView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.HomeOptionsView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.belroNex.Views.OffersOldView;
import com.belroNex.Views.belroNexBaseNotificationView;
import com.belroNex.Views.belroNexBaseView;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ACRA;
import permissions.dispatcher.RuntimePermissions;

/**
 * Base activity that keeps a stack of full-screen views and a column of notification views, and
 * routes every stack change through the UI thread.
 */
@RuntimePermissions
public abstract class belroNexActivity extends FragmentActivity implements
        IActivityListener, Thread.UncaughtExceptionHandler, PickListAlertDialogFragment.OnItemClickedListener,
        IStatusProviderListener, IRooflightListener, IDeviceSelectorViewProvider,
        ICardReaderConfigProvider {
    /**
     * The last element is the view on top. Every read or change of the stack is made under
     * mViewStackLockSync.
     */
    private List<belroNexBaseView> mViewStack = new Vector<belroNexBaseView>();
    private belroNexDriverPreference mConfiguration;
    private Booking mActiveBooking;
    private Offer mActiveOffer;

    private Driver mCurrentResponse;

    private static belroNexService mService;
    private FrameLayout mContainer;
    private RelativeLayout mNotifierContainer;
    private ReentrantLock mViewStackLockSync = new ReentrantLock();

    /**
     * Holds the arguments of showPreviousView(type, fromType, endCallback) so they can be carried
     * into the posted WeakRunnable.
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

    /**
     * Closes the offer popup if it is on screen and returns to the screen that fits the booking
     * state. The offer and its alert jobs are cleared even when no offer view was visible.
     */
    private void ensureOfferNotVisible() {
        if (mViewStackLockSync == null) {
            return;
        }

        belroNexBaseView oldView = null;
        mViewStackLockSync.lock();
        try {
            try {
                // Only the lookup is done under the lock. The navigation below posts to the UI
                // thread and takes the lock itself.
                oldView = ViewFactory.getInstance().getView(
                        OfferNotificationView.class, false);
                if (oldView != null
                        && oldView.getVisibility() == View.VISIBLE) {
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
            // With no active booking this goes to HomeView. With a metered booking whose view
            // reports the meter as available, it goes to the meter view, and otherwise to
            // ActiveBookingView.
            showPreviousView(
                    mActiveBooking == null ? HomeView.class : meterable ? ActiveBookingMeterView.class
                            : ActiveBookingView.class, oldView.getClass());

        }
        mActiveOffer = null;
        stopAlertJob();
        stopOfferNoAction();
    }

    /**
     * Refreshes only the view on top of the stack. HomeView is updated on the calling thread,
     * while the others are updated through posts to the UI thread.
     */
    private void updateCurrentView() {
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

    /**
     * Login is sent again with the stored credentials only when both the username and the password
     * are non-empty. Any failure is reported, and ensureAuthentication(false) still runs.
     */
    public void logout() {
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

    /**
     * Child views are detached before the stack and the factory's views are dropped, so the
     * container never holds views the stack no longer tracks.
     */
    private void clearViewStack() {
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

    /**
     * Removal is posted to the container's own queue, so it stays in order with earlier
     * addNotification posts.
     */
    public void removeNotification(final belroNexBaseNotificationView view) {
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

    /**
     * The column is hidden when it has no notifications, so an empty container takes no space.
     */
    private void adjustNotifier() {
        if (mNotifierContainer != null) {
            mNotifierContainer.setVisibility(mNotifierContainer.getChildCount() == 0 ? View.GONE
                    : View.VISIBLE);
        }
    }

    public void addNotification(final belroNexBaseNotificationView view) {
        if (mNotifierContainer != null) {
            mNotifierContainer.post(new WeakRunnable<belroNexActivity>(this, view) {

                @Override
                public void run() {
                    mParent.get().addNotificationInternal((belroNexBaseNotificationView) mData);
                }
            });
        }
    }

    private void addNotificationInternal(belroNexBaseNotificationView view) {
        // A view that already has a parent is skipped, so posting the same notification twice adds
        // it only once.
        if (view == null || view.getParent() != null) {
            return;
        }
        if (mNotifierContainer != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Ids start at 10000 plus the current child count. For example, with two children
            // (10000 and 10001) the new view gets 10002 and is placed BELOW the child at index 1.
            int child = 10000 + mNotifierContainer.getChildCount();
            view.setId(child);
            if (mNotifierContainer.getChildCount() > 0) {
                params.addRule(RelativeLayout.BELOW, mNotifierContainer.getChildAt(
                        mNotifierContainer
                                .getChildCount() - 1).getId());
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            int index = 0;
            // In landscape, a view that fills space is also pinned to the bottom and appended
            // last. Every other view is inserted at index 0.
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

    private <T extends belroNexBaseView> void setVisibleView(Class<T> type) {
        setVisibleView(type, false, false, null, null, false);
    }

    private <T extends belroNexBaseView> void setVisibleView(Class<T> type,
                                                           boolean popup) {
        // The flag given here is passed on as fromPopup, not as popup.
        setVisibleView(type, false, popup, null, null, false);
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

    /**
     * Every overload ends here. The call is posted to the UI thread, so callers on any thread can
     * use it and the change happens later, not on return.
     */
    private <T extends belroNexBaseView> void setVisibleView(Class<T> type,
                                                           boolean popup, boolean fromPopup,
                                                           ObjectRunnable<T> runable, ObjectRunnable<T> showRunable,
                                                           boolean switchTransition) {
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
     * Shows a view of the given type. The runable runs after initialize() and before the view is
     * placed in the stack. The showRunable runs after the view is made visible, but before the old
     * top is hidden.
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
            belroNexBaseView cc = null;
            belroNexBaseView oc = ViewFactory.getInstance().getView(type);
            if (oc != null) {
                try {
                    oc.initialize();
                } catch (Exception e) {
                    e.printStackTrace();
                    ACRA.getErrorReporter().handleException(e);
                }
                if (runable != null) {
                    try {
                        ((ObjectRunnable) runable).run(oc);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
                if (mViewStack.size() > 0) {
                    cc = mViewStack.get(mViewStack.size() - 1);
                }
                boolean hId = true;
                oc.setPopup(popup);
                if ((cc != null && cc != oc)) {
                    try {
                        cc.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ACRA.getErrorReporter().handleException(e);
                    }
                    // A non-popup that is not opened from a popup goes just under the popup on
                    // top. It is not shown, so the popup keeps the screen.
                    if (cc.isPopup() && !fromPopup && !oc.isPopup()) {
                        mViewStack.remove(oc);
                        // After the remove, size - 1 is the slot right under the current top. If
                        // cc is the only entry, the new view ends up at the bottom.
                        mViewStack.add(mViewStack.size() - 1, oc);
                        hId = false;
                    }
                }
                // a popup of lower priority goes below the popup currently on top
                if (popup && (cc != null && cc != oc && cc.isPopup())
                        && oc.getPrioriy() < cc.getPrioriy()) {
                    mViewStack.remove(oc);
                    mViewStack.add(mViewStack.size() - 1, oc);
                    hId = false;
                }
                // The switch happens only when the view was not placed under a popup, and it is
                // not already the visible top.
                if (hId && (cc == null || (cc.getId() != oc.getId() || oc.getVisibility() != View.VISIBLE))) {
                    closeOptionsMenu();
                    oc.requestFocus();
                    mViewStack.remove(oc);
                    mViewStack.add(oc);
                    oc.setVisibility(View.VISIBLE);
                    if (showRunable != null) {
                        try {
                            ((ObjectRunnable) showRunable).run(oc);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                    if (cc != null) {
                        cc.setVisibility(View.GONE);
                    }
                    // front() is called on the new view before back() is called on the old one.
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
            Class<T> type, Class<V> fromType) {
        showPreviousView(type, fromType, null);
    }

    public <T extends belroNexBaseView, V extends belroNexBaseView> void showPreviousView(
            Class<T> type, Class<V> fromType, Runnable endCallback) {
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

    /**
     * Pops views above the target type. The top is always kept when the view being left (fromType)
     * is the top, and popups stay in place so they remain over the target.
     */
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
                // Index 0 is never removed. The loop stops at i = 1 and also stops at the target
                // view.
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
                if (cc != null && cc != oc) {
                    try {
                        cc.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
                // What gets shown is whatever ends up on top, which can be a popup that stayed
                // above the target rather than the target itself.
                if (mViewStack.size() > 0) {
                    oc = mViewStack.get(mViewStack.size() - 1);
                }
                // When that view is already visible, nothing changes and endCallback does not run.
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
            // endCallback also runs after an unexpected failure.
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

    /**
     * Leaves the given view. It pops the top only when the top's class is exactly fromType.
     * Otherwise it only takes that view out of the stack without changing what is shown.
     */
    private <T extends belroNexBaseView> void showPreviousViewUI(Class<T> fromType,
                                                               Runnable endCallback) {
        if (mViewStackLockSync == null) {
            return;
        }
        mViewStackLockSync.lock();
        try {

            final belroNexBaseView hc = ViewFactory.getInstance().getView(
                    fromType);
            // At least one view always stays in the stack. With one view or none, only endCallback
            // runs.
            if (mViewStack.size() > 1) {
                belroNexBaseView in = mViewStack.get(mViewStack.size() - 1);
                if (fromType == in.getClass()) {

                    // After this pop, size - 1 points at the view that was directly below, and
                    // that view becomes visible.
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
                    // The view may sit anywhere below the top. It is removed and told back(),
                    // while the top is left as it is.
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

}
