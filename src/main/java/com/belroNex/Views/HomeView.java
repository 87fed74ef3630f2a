/*
 * Implements the driver's home screen: availability buttons, a panic button, message and bid
 * alerts, and a list of zones the driver has joined automatically from GPS fixes. Raw fixes arrive
 * through GPSRunnable into locationChanged, which hands work to a single-thread executor;
 * updateZones compares the zones containing the fix with mJoinedZones, calls zonesJoin, and the
 * response rewrites mJoinedZones and refreshes the list on the UI thread. mZoneUpdating lets only
 * one such update be pending at a time. Driver responses enter through setResponse, which drives
 * setStatus, the message counter, the bids alert and setHomeZones. onInitialize creates the views
 * and listeners the other methods use, and onDestroy shuts down the executor, unregisters
 * listeners and nulls the fields.
 */
package com.belroNex.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.Entities.enums.PanicAction;
import com.belroNex.API.Entities.enums.StatusProviderAction;
import com.belroNex.API.Entities.settings.optional.Screen;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.HomeZoneListAdapter;
import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.CyclicTransitionDrawable;
import com.belroNex.Util.LocationUtils;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.statusprovider.Status;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;
import com.belroNex.Widgets.graphics.DrawableUtil;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;
import com.belroNex.domain.zone.ZoneAccuracy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work runs on several threads here (the zone executor, the worker handler, API callbacks), so
 * every widget change is posted through Service().runOnUiThread, and most handlers check Service()
 * for null before using it.
 */
public class HomeView extends belroNexBaseView {

    private Button mMainOptions;
    private Button mPanicButton;
    private Button mAvailableButton;
    private Button mUnavailableButton;
    private Button mBidsButton;
    private Button mZonesButton;
    private Button mMessagesButton;
    private Button mBaseButton;
    private Button mBookingsButton;

    private ListView mZonesView;
    private HomeZoneListAdapter mHomeZoneListAdapter;

    /**
     * Last message count shown on the messages button; setResponse changes the label and alerts
     * only when a response carries a different count.
     */
    private int mMessageCount;
    /**
     * Latest accepted driver response; setResponse compares timestamps against it to reject older
     * responses.
     */
    private Driver mResponse;

    /**
     * Taps counted in the current three-tap window.
     */
    private int mPanicButtonTicks = 0;
    /**
     * Time of the first tap in the current window, or 0 when no window is open.
     */
    private long mPanicButtonTick = 0;
    /**
     * Time of the last ACTION_DOWN on the panic button.
     */
    private long mPanicHoldTime;
    /**
     * A hold must last longer than this many milliseconds to open the panic view.
     */
    private int mPanicHoldDuration = 3000;

    /**
     * Set by locationChanged through getAndSet and cleared when a zone update ends, so fixes
     * arriving meanwhile are dropped rather than queued; onDestroy nulls it, and the join response
     * checks for that.
     */
    private AtomicBoolean mZoneUpdating = new AtomicBoolean(false);

    /**
     * Zone IDs treated as joined after the last successful join response; updateZones computes the
     * join and leave sets against it.
     */
    private ArrayList<Integer> mJoinedZones = new ArrayList<Integer>();

    /**
     * GPS listener holding this view only weakly, so registration with the GPS source does not
     * keep the view reachable.
     */
    private GPSRunnable mGPSHandler = new GPSRunnable(this);
    /**
     * Created in getZones only when zone control is enabled; while it is null, locationChanged
     * ignores fixes.
     */
    private ExecutorService mExecutorService;

    /**
     * Running accuracy for each zone joined without delay; averaged on each fix, and removed and
     * reported when the zone is left.
     */
    private HashMap<Integer, ZoneAccuracy> mZoneAccuracies = new HashMap<Integer, ZoneAccuracy>();

    /**
     * Two-frame cycling background of the bids button, flashed while offers are pending.
     */
    private CyclicTransitionDrawable mBidsDrawable;
    /**
     * Keeps startBidsAlert from posting the transition again while it is already running.
     */
    private AtomicBoolean mBidsStarted = new AtomicBoolean(false);
    /**
     * Countdown of beeps per period with offers; starts at 2 and is reset to 2 whenever a response
     * has no offers.
     */
    private int mBidsAlers;

    /**
     * Forwards only rawLocationChanged to the view; the filtered location and availability
     * callbacks are intentionally empty.
     */
    static class GPSRunnable implements IGPSRunnable {
        private WeakReference<HomeView> mView;

        public GPSRunnable(HomeView v) {
            mView = new WeakReference<HomeView>(v);
        }

        @Override
        public void rawLocationChanged(Location loc) {
            // mView is null after clear(), and the referent is null once the view has been
            // collected; either way the fix is ignored.
            HomeView view = mView != null ? mView.get() : null;
            if (view != null) view.locationChanged(loc);
        }

        @Override
        public void locationChanged(Location gpsLocation) {
        }

        @Override
        public void onAvailable() {
        }

        @Override
        public void onUnavailable() {
        }

        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }

        /**
         * Drops the view reference so later callbacks do nothing; onDestroy calls it after
         * unregistering from the GPS source.
         */
        public void clear() {
            if (mView != null) {
                mView.clear();
            }
            mView = null;
        }
    }

    /**
     * Entry point for every fix. A fix worse than the zone accuracy threshold is dropped.
     */
    private void locationChanged(Location loc) {
        if (loc == null) return;
        if (loc.getAccuracy() > ClientConfig.getInstance().getZoneGpsAccuracy())
            return;
        // The executor is null before getZones, when zone control is disabled, and after
        // onDestroy.
        if (mExecutorService == null) return;
        // getAndSet returns the previous value, so only a fix arriving while no update is pending
        // submits work. Example: a fix at t0 starts an update; a fix at t1 before that update
        // finishes finds the flag already true and is discarded.
        if (!mZoneUpdating.getAndSet(true)) {
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // While offline the joined list is forgotten, so going online again joins
                    // every zone that contains the next fix; the flag must be cleared here because
                    // updateZones is not reached.
                    if (Service() == null || !Service().isOnline()) {
                        mJoinedZones.clear();
                        mZoneUpdating.set(false);
                        return;
                    }
                    updateZones(loc);
                }
            });
        }
    }

    /**
     * Runs on the executor thread with mZoneUpdating already set; every path below either clears
     * the flag or leaves it to the join response.
     */
    protected void updateZones(Location loc) {
        if (!LocationUtils.isValidLocation(loc)) {
            mZoneUpdating.set(false);
            return;
        }
        ArrayList<Integer> zoneIDs = new ArrayList<Integer>();
        boolean anyZoneUndecided = false;
        // Builds the target set: zones reporting Inside and already active are added,
        // NotInDistance marks the fix as undecided, and any other result leaves the zone out.
        for (int i = 0, ii = belroNexActivity.getZones().size(); i < ii; i++) {
            Zone zone = belroNexActivity.getZones().valueAt(i);
            Zone.InZone inZone = zone.inZone(loc);
            if (inZone == Zone.InZone.Inside) {
                // Activation time is an absolute millisecond timestamp written by the join
                // response; a zone still waiting for activation is not requested yet.
                if (zone.getActivationTime() == 0 || zone.getActivationTime() < System.currentTimeMillis())
                    zoneIDs.add(zone.getID());
            } else if (inZone == Zone.InZone.NotInDistance) {
                anyZoneUndecided = true;
            }
        }
        // An undecided zone keeps every joined zone in the target, so an uncertain fix never
        // causes a leave. Example: joined [5], fix Inside zone 7 and NotInDistance for zone 5
        // gives target [7, 5], join [7], leave [].
        if (anyZoneUndecided) {
            zoneIDs.addAll(mJoinedZones);
        }
        ArrayList<Integer> zonesToJoin = new ArrayList<Integer>();
        zonesToJoin.addAll(zoneIDs);
        // Zones to join are the target minus those already joined.
        zonesToJoin.removeAll(mJoinedZones);

        boolean shouldJoin = zonesToJoin.size() > 0;

        ArrayList<Integer> zonesToLeave = new ArrayList<Integer>();
        zonesToLeave.addAll(mJoinedZones);
        // Zones to leave are those joined minus the target. Example: joined [3, 5], target [5]
        // gives leave [3].
        zonesToLeave.removeAll(zoneIDs);
        // Accuracy for left zones is reported and forgotten before the join request is made.
        sendAccuracy(zonesToLeave);

        boolean shouldLeave = zonesToLeave.size() > 0;

        // The non-short-circuit | behaves like || here because both operands are plain booleans
        // already computed.
        if (shouldJoin | shouldLeave) {
            try {
                // The request carries the whole target set, not only the differences, so one call
                // both joins new zones and drops left ones.
                Integer[] joinIds = new Integer[zoneIDs.size()];
                zoneIDs.toArray(joinIds);
                // The target list travels as mData and comes back in the callback as
                // requestedZoneIds.
                Service().API().zonesJoin(joinIds, 0, new WeakResponseRunnable<Zone[], HomeView>(this, zoneIDs) {
                    @Override
                    public void run(APIResponse<Zone[]> response) {
                        // A collected view, or one whose onDestroy has nulled mZoneUpdating, makes
                        // a late response return without touching state.
                        if (mParent.get() == null || mParent.get().mZoneUpdating == null) return;
                        ArrayList<Integer> requestedZoneIds = (ArrayList<Integer>) mData;
                        if (response != null && response.succeded()) {
                            ArrayList<Zone> zoneChecks = new ArrayList<Zone>();
                            if (response.getResponse() != null) {
                                for (Zone z : response.getResponse()) {
                                    Integer zid = z.getID();
                                    // For a zone known locally, the returned zone takes the local
                                    // title, and a positive activation delay in seconds becomes an
                                    // absolute time on the local zone. Example: delay 30 at time T
                                    // stores T + 30000, so updateZones skips the zone until then.
                                    if (belroNexActivity.getZones().indexOfKey(zid) >= 0) {
                                        Zone lz = belroNexActivity.getZones().get(zid);
                                        if (lz != null) {
                                            z.setTitle(lz.getTitle());
                                            if (z.getActivationTime() > 0) {
                                                lz.setActivationTime(System.currentTimeMillis() + (z.getActivationTime() * 1000));
                                            }
                                        }
                                    }
                                    if (z.getActivationTime() > 0) {
                                        // zid is a boxed Integer, so this is List.remove(Object)
                                        // and removes by value, not by index; a delayed zone is
                                        // therefore not counted as joined and will be requested
                                        // again once active.
                                        requestedZoneIds.remove(zid);
                                    } else {
                                        zoneChecks.add((z));
                                    }
                                }
                            }
                            // The joined list becomes the requested IDs minus delayed ones;
                            // requested zones absent from the response stay in it.
                            mJoinedZones.clear();
                            mJoinedZones.addAll(requestedZoneIds);
                            Zone[] akItems = new Zone[zoneChecks.size()];
                            zoneChecks.toArray(akItems);
                            // Only zones joined without delay get accuracy tracking and appear in
                            // the home list.
                            addAccuracy(akItems, loc);
                            mParent.get().Service().runOnUiThread(new WeakRunnable<HomeView>(mParent.get(), akItems) {
                                @Override
                                public void run() {
                                    Zone[] akItems = (Zone[]) mData;
                                    mParent.get().setHomeZones(akItems);
                                }
                            });
                        }
                        // Cleared whether or not the call succeeded, so the next accepted fix can
                        // retry.
                        mParent.get().mZoneUpdating.set(false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // The flag is cleared here only if the request could not be issued; otherwise
                // the response clears it, so no new update starts before it is handled.
                mZoneUpdating.set(false);
            }

        } else {
            // Nothing to join or leave: the flag is released and this fix is averaged into the
            // accuracy of zones already joined.
            mZoneUpdating.set(false);
            updateAccuracy(mJoinedZones, loc);
        }
    }

    /**
     * Each step averages the stored value with the new fix, so older fixes weigh less every time
     * rather than forming a plain mean. Example: stored 20 and fix 10 give 15. A zone not yet
     * tracked starts at the fix accuracy.
     */
    private void addAccuracy(Zone[] akItems, Location loc) {
        for (Zone zone : akItems) {
            Integer ID = zone.getID();

            if (mZoneAccuracies.containsKey(ID)) {
                ZoneAccuracy zoneAccuracy = mZoneAccuracies.get(ID);
                zoneAccuracy.setAccuracy((zoneAccuracy.getAccuracy() + loc.getAccuracy()) / 2);
            } else {
                mZoneAccuracies.put(ID, new ZoneAccuracy(zone.getID(), zone.getTitle(), loc.getAccuracy()));
            }
        }
    }

    /**
     * Same averaging as addAccuracy, but only for IDs already tracked; no entry is created for an
     * unknown ID.
     */
    private void updateAccuracy(ArrayList<Integer> ids, Location loc) {
        for (Integer ID : ids) {
            if (mZoneAccuracies.containsKey(ID)) {
                ZoneAccuracy zoneAccuracy = mZoneAccuracies.get(ID);
                zoneAccuracy.setAccuracy((zoneAccuracy.getAccuracy() + loc.getAccuracy()) / 2);
            }
        }
    }

    /**
     * An empty list returns before anything is posted; the report itself runs on the worker
     * handler.
     */
    private void sendAccuracy(ArrayList<Integer> zoneAccuracies) {
        if (zoneAccuracies.size() == 0) return;

        Service().getWorkeHandler().post(new WeakRunnable<HomeView>(this, zoneAccuracies) {
            @Override
            public void run() {
                AppAnalytics analytics = Service().getAppAnalytics();
                // Without analytics nothing is removed, so those entries stay in the map.
                if (analytics == null) return;
                ArrayList<Integer> zoneIds = (ArrayList<Integer>) mData;
                ArrayList<ZoneAccuracy> zones = new ArrayList<ZoneAccuracy>();
                for (Integer zon : zoneIds) {
                    if (mZoneAccuracies.containsKey(zon)) {
                        zones.add(mZoneAccuracies.get(zon));
                        // Entries are removed as they are collected, so each left zone is reported
                        // at most once for its current tracking period.
                        mZoneAccuracies.remove(zon);
                    }
                }
                for (ZoneAccuracy zon : zones) {
                    analytics.zoneAccuracy(zon.getID(), zon.getRef(), zon.getAccuracy());
                }
            }
        });

    }

    public HomeView(Context context, belroNexActivity service) {
        super(context, service);
    }

    /**
     * Only the first call after a stop posts the transition; later calls see the flag set and do
     * nothing.
     */
    private void startBidsAlert() {
        if (!mBidsStarted.getAndSet(true))
            Service().runOnUiThread(new WeakRunnable<HomeView>(this) {
                @Override
                public void run() {
                    if (mParent.get().mBidsDrawable != null) mParent.get().mBidsDrawable.startTransition(500, 0);
                }
            });
    }

    /**
     * The flag is reset first so the next startBidsAlert posts again, even if no stop is posted
     * because the button or drawable is missing.
     */
    private void stopBidsAlert() {
        mBidsStarted.set(false);
        if (mBidsButton != null && mBidsDrawable != null)
            Service().runOnUiThread(new WeakRunnable<HomeView>(this) {
                @Override
                public void run() {
                    if (mParent.get() != null && mParent.get().mBidsDrawable != null) mParent.get().mBidsDrawable.stopTransition();
                }
            });
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.home);
        // First response with offers brings this to 1, which starts the flashing alert (see
        // setResponse).
        mBidsAlers = 2;

        mAvailableButton = (Button) findView(R.id.home_available_button);
        mAvailableButton.setOnClickListener(new WeakOnClickListener<HomeView>(this) {
            @Override
            public void onClick(View v) {

                View().markOnline();
            }
        });
        mUnavailableButton = (Button) findView(R.id.home_unavailable_button);
        mUnavailableButton.setOnClickListener(new WeakOnClickListener<HomeView>(this) {
            @Override
            public void onClick(View v) {
                if (View().Service() == null) return;
                // Already offline: the offline view is shown directly. Otherwise an offline
                // request with reason ShortBreak is made, and its result decides between the
                // offline view and an error.
                if (mResponse != null && mResponse.getStatus() == DriverStatus.Offline) {
                    View().Service().showOfflineView(false, null);
                } else {
                    View().Service().API().offline(DriverStatusOfflineReason.ShortBreak, 0, 0, 0, false,
                            R.string.loader_default_title,
                            new WeakResponseRunnable<Driver, HomeView>(View()) {
                                @Override
                                public void run(final APIResponse<Driver> result) {
                                    if (mParent.get().Service() == null) return;
                                    mParent.get().Service().runOnUiThread(new WeakRunnable<HomeView>(mParent.get()) {
                                        @Override
                                        public void run() {
                                            if (mParent.get().Service() == null) return;
                                            // Offline waiting is set before the result is checked,
                                            // on failure as well as success; while it is set,
                                            // setResponse and setStatus ignore their calls.
                                            mParent.get().Service().setOfflineWaiting(true);
                                            if (result == null || !result.succeded()) {
                                                mParent.get().Service().showError(result);
                                            } else {
                                                if (mParent.get().Service() != null)
                                                    mParent.get().Service().showOfflineView(true, result.getResponse());
                                            }
                                        }
                                    });
                                }
                            }
                    );
                }
            }
        });

        mZonesView = (ListView) findView(R.id.home_zones_list);

        mHomeZoneListAdapter = new HomeZoneListAdapter(getContext(), R.layout.home_zone_list_row);
        mZonesView.setAdapter(mHomeZoneListAdapter);
        mZonesView.setOnItemClickListener(new WeakOnItemClickListener<HomeView>(this) {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                Zone zone = View().mHomeZoneListAdapter.getItem(position);
                if (View().Service() != null) View().Service().showZoneView(zone, null, false, HomeView.class);
            }
        });

        mMainOptions = (Button) findView(R.id.home_options_button);
        mMainOptions.setOnClickListener(new WeakOnClickListener<HomeView>(this) {
            @Override
            public void onClick(View v) {
                if (View().Service() != null) View().Service().showHomeOptions();
            }
        });
        mPanicButton = (Button) findView(R.id.home_panic_button);
        // Label, colour and listener are applied only when the panic feature is enabled in the
        // client config.
        if (ClientConfig.getInstance().getOptionalFeature().isShowPanic()) {
            mPanicButton.setVisibility(View.VISIBLE);
            if (ClientConfig.getInstance().getPanicLabel() != null && ClientConfig.getInstance().getPanicLabel().length() > 0) {
                mPanicButton.setText(ClientConfig.getInstance().getPanicLabel());
            }
            if (ClientConfig.getInstance().getPanicColour() != 0) {
                // The background is copied through its constant state and mutated, so recolouring
                // affects only this button and not other views sharing the same drawable resource.
                Drawable d = mPanicButton.getBackground().getConstantState().newDrawable().mutate();
                DrawableUtil.replaceColor(d, R.id.button_common_background, ClientConfig.getInstance().getPanicColour());
                mPanicButton.setBackgroundDrawable(d);
            }
            // ThreeTimesTap counts clicks; any other action uses a touch listener that measures
            // how long the button is held.
            if (ClientConfig.getInstance().getPanicAction() == PanicAction.ThreeTimesTap) {
                mPanicButton.setOnClickListener(new WeakOnClickListener<HomeView>(this) {
                    @Override
                    public void onClick(View v) {
                        View().panicTap();
                    }
                });
            } else {
                mPanicButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(android.view.View v, MotionEvent event) {
                        return panicHold(event);
                    }
                });
            }
        }
        mMessagesButton = (Button) findView(R.id.home_messages_alert_button);
        // Shows a count of 0 until the first response carrying a message count arrives.
        mMessagesButton.setText(String.format(Service().getString(R.string.home_messages_alert_button), 0));
        mMessagesButton.setOnClickListener(new WeakOnClickListener<HomeView>(this) {
            @Override
            public void onClick(View v) {
                if (View().Service() != null) View().Service().showMessagesView(false);
            }
        });

        mBidsButton = (Button) findView(R.id.home_bids_button);
        mBidsButton.setOnClickListener(new WeakOnClickListener<HomeView>(this) {
            @Override
            public void onClick(View v) {
                // The first argument is true when the driver is not online.
                if (View().Service() != null) View().Service().showBidsListView(!View().Service().isOnline(), HomeView.class, false);
            }
        });

        mZonesButton = (Button) findView(R.id.home_zones_button);
        mZonesButton.setOnClickListener(new WeakOnClickListener<HomeView>(this) {
            @Override
            public void onClick(View v) {
                if (View().Service() != null) View().Service().showZonesActivity(false, HomeView.class);
            }
        });

        mBaseButton = (Button) findView(R.id.home_base_button);
        mBaseButton.setOnClickListener(new WeakOnClickListener<HomeView>(this) {
            @Override
            public void onClick(View v) {
                if (View().Service() != null) View().Service().showContactBaseView(false);
            }
        });
        mBookingsButton = (Button) findView(R.id.home_bookings_button);
        mBookingsButton.setOnClickListener(new WeakOnClickListener<HomeView>(this) {
            @Override
            public void onClick(View v) {
                if (View().Service() != null) View().Service().showBookingsView(false);
            }
        });
        mBidsDrawable = new CyclicTransitionDrawable(new Drawable[] {
                getResources().getDrawable(getThemeResourceId(R.attr.active_booking_info_transition1)),
                getResources().getDrawable(getThemeResourceId(R.attr.active_booking_info_transition2)) });
        // The bids background starts still; startBidsAlert and stopBidsAlert toggle it later.
        mBidsDrawable.stopTransition();
        mBidsButton.setBackgroundDrawable(mBidsDrawable);
        // While the API is stopped, zone loading waits for the start listener, which runs getZones
        // once and unregisters itself.
        if (Service() != null && Service().API().isStoped()) {
            Service().API().addStartListener(mZonesRunnable);
        } else {
            getZones();
        }
    }

    /**
     * Two dialogs block going online: the status provider is not connected, or the pushed config
     * asks for MarkUnavailable while the provider reports Offline. Otherwise the online request is
     * sent, and in backup mode the status is set locally at once.
     */
    private void markOnline() {
        if (Service() == null) return;
        if (Service().getStatusProvider() != null && !Service().getStatusProvider().isConnected()) {
            new belroNexAlertDialog(Service()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.home_mark_available_error)
                    .setMessage(R.string.home_mark_available_connect_message)
                    .setPositiveButton(R.string.home_mark_available_ok, null).show();
        } else if (Service().getStatusProvider() != null
                && Service().PushedConfig().getStatusProviderAction() == StatusProviderAction.MarkUnavailable
                && Service().getStatusProvider().getStatus() == Status.Offline) {
            new belroNexAlertDialog(Service()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.home_mark_available_error)
                    .setMessage(R.string.home_mark_available_message)
                    .setPositiveButton(R.string.home_mark_available_ok, null).show();
        } else {
            Service().API().online(R.string.loader_default_title);
            if (Service().ConnectionManager().isBackupMode()) setStatus(DriverStatus.Online);
        }
    }

    /**
     * Three taps open the panic view when the later taps fall within 2000 ms of the first tap in
     * the window. Example: taps at 0, 800, 1500 open it; taps at 0, 800, 2500 do not, because 2500
     * - 0 > 2000 resets the count and 2500 starts a new window.
     */
    private void panicTap() {
        long tick = System.currentTimeMillis();
        if (mPanicButtonTick > 0 && tick - mPanicButtonTick > 2000) {
            mPanicButtonTicks = 0;
        }
        if (mPanicButtonTicks == 0) mPanicButtonTick = tick;
        mPanicButtonTicks++;
        if (mPanicButtonTicks >= 3) {
            showPanicView();
            mPanicButtonTicks = 0;
            mPanicButtonTick = 0;
        }
    }

    /**
     * Returning true consumes DOWN and the following events so the rest of the gesture reaches
     * this listener; UP returns false and passes on to the button. Example: DOWN at 0 and UP at
     * 3500 opens the panic view, while UP at exactly 3000 does not, because the comparison is
     * strict.
     */
    private boolean panicHold(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPanicHoldTime = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (System.currentTimeMillis() - mPanicHoldTime > mPanicHoldDuration) {
                showPanicView();
                mPanicHoldTime = 0;
            }
            return false;
        }
        return true;
    }

    private void showPanicView() {
        if (Service() != null) {
            Service().showPanicView(false, mPanicCallback);
        }
    }

    /**
     * Called back with whether panic is active; the label is rebuilt from the configured label or
     * the default string, and an active suffix is appended when active.
     */
    ObjectRunnable<Boolean> mPanicCallback = new WeakObjectRunnable<HomeView, Boolean>(this) {
        @Override
        public void run(Boolean active) {
            String panicLabel = Service().getString(R.string.home_panic_button);
            if (ClientConfig.getInstance().getPanicLabel() != null && ClientConfig.getInstance().getPanicLabel().length() > 0) {
                panicLabel = ClientConfig.getInstance().getPanicLabel();
            }
            if (active) {
                panicLabel += Service().getString(R.string.home_panic_active_button);
            }
            mParent.get().mPanicButton.setText(panicLabel);
        }

    };

    /**
     * Start listener registered by onInitialize when the API is stopped; it loads zones once and
     * then removes itself.
     */
    Runnable mZonesRunnable = new WeakRunnable<HomeView>(this) {
        @Override
        public void run() {
            mParent.get().getZones();
            if (mParent.get().Service() != null)
                mParent.get().Service().API().removeStartListner(this);
        }
    };

    /**
     * Zone tracking starts only when control zones are enabled: the GPS listener is registered,
     * the executor created, and the last known location evaluated at once instead of waiting for a
     * new fix.
     */
    private void getZones() {
        mBaseButton.setVisibility(ClientConfig.getInstance().getOptionalFeature().isShowContactBase(Screen.HOME) ? View.VISIBLE : View.INVISIBLE);
        if (ClientConfig.getInstance().getControlZones() && Service() != null) {
            Service().GPS().addActionListener(mGPSHandler);
            mExecutorService = Executors.newSingleThreadExecutor();
            locationChanged(Service().GPS().getLastLocation());
        }
    }

    /**
     * Ignored while offline waiting, and a response older than the one held is dropped. A missing
     * Service() or a null response sets the status to Offline.
     */
    public void setResponse(Driver response) {
        if (Service() != null && Service().getOfflineWaiting()) return;
        if (response != null && mResponse != null && response.getTimestamp() < mResponse.getTimestamp()) return;

        boolean status = false;
        if (Service() == null || response == null) {
            status = true;
        } else {
            mResponse = response;

            setStatus(response.getStatus());

            // The label and message alert change only when the count differs from the last one
            // shown; the alert sounds only for a count above zero.
            if (mMessageCount != response.getMessageCount()) {
                mMessageCount = response.getMessageCount();
                Service().runOnUiThread(new WeakRunnable<HomeView>(this){
                    @Override
                    public void run(){
                        mParent.get().mMessagesButton.setText(String.format(Service().getString(R.string.home_messages_alert_button),
                                mParent.get().mMessageCount));
                    }
                });
                if (mMessageCount > 0) Service().AlertManager().alert("message", 500, 200);
            }

            // Countdown per period with offers: the first response brings 2 to 1, starting the
            // flashing alert with a beep; the second brings it to 0 with another beep; from the
            // third on it is negative and silent. A response without offers resets it to 2 and
            // stops the flashing.
            if (Service().haveOffers()) {
                mBidsAlers--;
                if (mBidsAlers == 1) {
                    System.out.println("NEW OFFERS");
                    startBidsAlert();
                }
                if (mBidsAlers >= 0)
                    Service().AlertManager().alert("beep", 500, 200);
            } else {
                mBidsAlers = 2;
                stopBidsAlert();
            }

            setHomeZones(response.getZones());
        }
        if (status) setStatus(DriverStatus.Offline);
    }

    /**
     * The old and new lists are each reduced to a string of ID and formatted position, total and
     * requests per zone, joined in order; the list is replaced only when those strings differ
     * ignoring case, so a reorder or changed number counts as a change.
     */
    private void setHomeZones(Zone[] zones) {
        if (mHomeZoneListAdapter == null) return;
        String od = "";
        for (int i = 0; i < mHomeZoneListAdapter.getCount(); i++) {
            od += mHomeZoneListAdapter.getItem(i).getID() +
                    " " +
                    String.format(getContext().getString(R.string.home_zone_list_position),
                            mHomeZoneListAdapter.getItem(i).getPosition(),
                            mHomeZoneListAdapter.getItem(i).getTotal(),
                            mHomeZoneListAdapter.getItem(i).getRequests()) + ",";
        }
        if (zones != null) {
            String nd = "";
            for (Zone zone : zones) {
                nd += zone.getID() +
                        " " +
                        String.format(getContext().getString(R.string.home_zone_list_position),
                                zone.getPosition(),
                                zone.getTotal(),
                                zone.getRequests()) + ",";
            }
            if (!od.equalsIgnoreCase(nd)) {
                Service().runOnUiThread(new WeakRunnable<HomeView>(this, zones) {
                    @Override
                    public void run() {
                        Zone[] zones = (Zone[]) mData;
                        mParent.get().updateZonesUI(zones);
                    }
                });
                // The zone alert sounds on a change unless zone-change alerts are disabled in the
                // client config.
                if (!od.equals(nd) && !ClientConfig.getInstance().getZoneChangeDisabled())
                    Service().AlertManager().alert("zone", 500, 200);
            }
        } else {
            // A null zone array empties the list without an alert.
            Service().runOnUiThread(new WeakRunnable<HomeView>(this, zones) {
                @Override
                public void run() {
                    if (mParent.get().mHomeZoneListAdapter != null) {
                        mParent.get().mHomeZoneListAdapter.clear();
                        mParent.get().mHomeZoneListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Replaces the whole list contents; called on the UI thread through setHomeZones.
     */
    private void updateZonesUI(Zone[] zones) {
        if (mHomeZoneListAdapter == null) return;
        mHomeZoneListAdapter.clear();
        for (Zone zone : zones) {
            mHomeZoneListAdapter.add(zone);
        }
        mHomeZoneListAdapter.notifyDataSetChanged();
    }

    /**
     * Starts as Unknown so the first real status always passes the change check in setStatus.
     */
    private DriverStatus mStatus = DriverStatus.Unknown;

    /**
     * Ignored while offline waiting, and only a change of status has effect. Going Online feeds
     * the last known location into zone evaluation, which locationChanged drops if an update is
     * already pending.
     */
    public void setStatus(DriverStatus status) {
        if (Service() != null && Service().getOfflineWaiting()) return;
        if (mStatus != status) {
            mStatus = status;
            if (Service() != null) {
                if (mStatus == DriverStatus.Online)
                    locationChanged(Service().GPS().getLastLocation());
                Service().runOnUiThread(new WeakRunnable<HomeView>(this) {
                    @Override
                    public void run() {
                        // The posted task reads mStatus when it runs, not when it was posted, so
                        // quick successive changes render the latest status. Unknown changes
                        // nothing; Online and Booked enable bids and disable available; Offline
                        // does the reverse.
                        switch (mParent.get().mStatus) {
                            case Unknown:
                                break;
                            case Online:
                            case Booked:
                                if (mParent.get().mBidsButton != null) mParent.get().mBidsButton.setEnabled(true);
                                if (mParent.get().mAvailableButton != null) {
                                    mParent.get().mAvailableButton.setEnabled(false);
                                    mParent.get().mAvailableButton.setText(R.string.home_available_button);
                                }
                                break;
                            case Offline:
                                if (mParent.get().mAvailableButton != null) {
                                    mParent.get().mAvailableButton.setEnabled(true);
                                    mParent.get().mAvailableButton.setText(Service().getString(R.string.home_available_enabled_button));
                                }

                                if (mParent.get().mBidsButton != null) mParent.get().mBidsButton.setEnabled(false);
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow discards queued zone updates and interrupts a running one before the
        // remaining state is torn down.
        if (mExecutorService != null) mExecutorService.shutdownNow();
        mExecutorService = null;
        if (mGPSHandler != null) {
            if (Service() != null) Service().GPS().removeActionListner(mGPSHandler);
            mGPSHandler.clear();
        }
        mGPSHandler = null;
        if (Service() != null && Service().API() != null) Service().API().removeStartListner(mZonesRunnable);
        mResponse = null;
        // A join response arriving after this finds mZoneUpdating null and returns at its guard.
        mZoneUpdating = null;
        if (mJoinedZones != null) mJoinedZones.clear();
        mJoinedZones = null;
        mBidsStarted = null;
        if (mAvailableButton != null) mAvailableButton.setOnClickListener(null);
        if (mUnavailableButton != null) mUnavailableButton.setOnClickListener(null);
        mUnavailableButton = null;
        if (mZonesView != null) {
            mZonesView.setOnItemClickListener(null);
            mZonesView.setAdapter(null);
        }
        mZonesView = null;
        if (mHomeZoneListAdapter != null) {
            mHomeZoneListAdapter.clear();
        }
        mHomeZoneListAdapter = null;
        if (mMainOptions != null) mMainOptions.setOnClickListener(null);
        mMainOptions = null;
        if (mPanicButton != null) mPanicButton.setOnClickListener(null);
        mPanicButton = null;
        if (mMessagesButton != null) mMessagesButton.setOnClickListener(null);
        mMessagesButton = null;
        if (mBidsButton != null) {
            mBidsButton.setBackgroundDrawable(null);
            mBidsButton.setOnClickListener(null);
        }
        mBidsButton = null;
        if (mZonesButton != null) mZonesButton.setOnClickListener(null);
        mZonesButton = null;
        if (mBaseButton != null) mBaseButton.setOnClickListener(null);
        mBaseButton = null;
        if (mBookingsButton != null) mBookingsButton.setOnClickListener(null);
        mBookingsButton = null;
        if (mBidsDrawable != null) mBidsDrawable.clear();
        mBidsDrawable = null;

        super.onDestroy();
    }

    @Override
    public void front() {
        super.front();
        if (mService != null) setResponse(mService.get().getCurrentResponse());
    }
}
