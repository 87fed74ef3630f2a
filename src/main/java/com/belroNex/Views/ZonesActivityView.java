/*
 * Shows a list of zones with their activity and keeps it current by polling the server while the
 * screen is in front. Refreshes run through one Runnable posted on a Handler bound to the base
 * view's background HandlerThread looper. Each run requests the zones, hands the response to the
 * UI thread and refills the adapter; if polling is still on, the Runnable posts itself again after
 * the configured sync interval. Polling is started and stopped by show, front, back, back
 * navigation and opening a zone. The mUpdating flag decides whether a finished load reschedules,
 * and the mLoading guard decides whether a new load may begin.
 */
package com.belroNex.Views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.ZoneActivityListAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZonesActivityView extends belroNexBaseView {

    private ListView mZonesView;

    private ZoneActivityListAdapter mZonesAdapter;

    private Button mBackButton;
    private Button mHomeButton;

    /**
     * Set by show and passed on to the zone view when a row is opened.
     */
    private boolean mReadonly;

    private Class mBackClass;

    /**
     * Created in onInitialize on the base view's background looper, so it must exist before any
     * start or stop call.
     */
    private Handler mHandler;

    /**
     * Whether a finished load schedules the next one; stopUpdating clears it, so a request already
     * in flight does not reschedule.
     */
    private boolean mUpdating = false;

    private ZoneActivityRunnable mUpdateRunnable;

    /**
     * True while an API request is outstanding, so overlapping ticks do not start a second
     * request.
     */
    private AtomicBoolean mLoading = new AtomicBoolean(false);

    public ZonesActivityView(Context context, belroNexActivity service) {
        super(context, service);

        mUpdateRunnable = new ZoneActivityRunnable(this);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.zones_activity);

        mHandler = new Handler(this.getPostLooper());

        mZonesView = (ListView) findView(R.id.zones_activity_list);

        mZonesAdapter = new ZoneActivityListAdapter(this.getContext(), R.layout.zones_activity_list_row);

        mZonesView.setAdapter(mZonesAdapter);

        mZonesView.setOnItemClickListener(new WeakOnItemClickListener<ZonesActivityView>(this) {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                View().zoneSelect(position);
            }
        });

        mBackButton = (Button) findView(R.id.zones_activity_back_button);

        mBackButton.setOnClickListener(new WeakOnClickListener<ZonesActivityView>(this) {

            @Override
            public void onClick(View v) {

                View().onBackPressed();
            }
        });

        mHomeButton = (Button) findView(R.id.zones_activity_home_button);

        mHomeButton.setOnClickListener(new WeakOnClickListener<ZonesActivityView>(this) {
            @Override
            public void onClick(View v) {

                View().Service().showPreviousView(HomeView.class, ZonesActivityView.class);
            }
        });

    }

    protected void zoneSelect(int position) {

        // Position indexes the adapter's current rows, which each refresh replaces.
        Zone zone = mZonesAdapter.getItem(position);

        if (this.Service() != null) {
            // Polling stops while the zone view is shown; the Runnable handed over turns it back
            // on and schedules a refresh when it is run.
            this.stopUpdating();
            this.Service().showZoneView(zone, new WeakRunnable<ZonesActivityView>(this) {

                @Override
                public void run() {

                    mParent.get().mUpdating = true;

                    mParent.get().startUpdateActivity(10);
                }
            }, mReadonly, mBackClass);
        }
    }

    public void onBackPressed() {
        this.stopUpdating();

        super.onBackPressed();
    }

    public void stop() {
        stopUpdating();
    }

    /**
     * Cancels any pending post first, so only one update is queued, then schedules a
     * near-immediate refresh.
     */
    private void startUpdating() {
        this.stopUpdating();

        mUpdating = true;

        startUpdateActivity(10);
    }

    public void stopUpdating() {
        mUpdating = false;
        if (mUpdateRunnable != null)
            mHandler.removeCallbacks(mUpdateRunnable);
    }

    /**
     * Anything already queued is removed before posting, so at most one update Runnable waits in
     * the handler. The argument goes straight to postDelayed, which reads it as milliseconds:
     * startUpdating passes 10 for a 10 ms delay, and a sync setting of 30 becomes 30000 from
     * updateActivity.
     */
    private void startUpdateActivity(int seconds) {
        if (mUpdateRunnable != null)
            mHandler.removeCallbacks(mUpdateRunnable);

        mHandler.postDelayed(mUpdateRunnable, seconds);
    }

    private void updateActivity() {

        // getAndSet returns the previous value, so only the caller that flips it from false to
        // true sends a request; the others return at once.
        if (!mLoading.getAndSet(true)) {

            this.Service().API().zones(0, new WeakResponseRunnable<Zone[], ZonesActivityView>(this) {

                @Override
                public void run(final APIResponse<Zone[]> data) {

                    // The adapter backs a ListView, so its contents are changed on the UI thread
                    // rather than inside the API callback.
                    mParent.get().Service().runOnUiThread(new WeakRunnable<ZonesActivityView>(mParent.get(), data) {

                        @Override
                        public void run() {

                            // After onDestroy the adapter is null and the response is dropped.
                            if (mParent.get().mZonesAdapter == null) {
                                return;
                            }

                            APIResponse<Zone[]> result =
                                    (APIResponse<Zone[]>) this.mData;

                            // Cleared before the result is checked, so a failed or empty response
                            // leaves the list empty.
                            mParent.get().mZonesAdapter.clear();

                            if (result != null && result.succeded() && result.getResponse() != null) {
                                for (Zone zone : result.getResponse()) {

                                    Zone typedZone = null;

                                    // A zone found by ID in the activity's zone table takes that
                                    // entry's title; otherwise the title from the response is
                                    // kept.
                                    if (belroNexActivity.getZones().indexOfKey(zone.getID()) >= 0)
                                        typedZone = belroNexActivity.getZones().get(zone.getID());

                                    if (typedZone != null)
                                        zone.setTitle(typedZone.getTitle());

                                    mParent.get().mZonesAdapter.add(zone);
                                }

                                mParent.get().mZonesAdapter.notifyDataSetChanged();
                            }

                            mLoading.set(false);

                            // Reschedules only if polling was not stopped during the request and
                            // the sync interval is positive. For example, an interval of 15 posts
                            // the next update after 15000 ms, while 0 ends polling after this
                            // load.
                            if (mParent.get().mUpdating
                                    && ClientConfig.getInstance().getSyncZoneActivity() > 0)
                                mParent.get()
                                        .startUpdateActivity(ClientConfig.getInstance().getSyncZoneActivity() * 1000);
                        }
                    });
                }
            }, 2, null, "activity;desctitle;asc");
        }
    }

    public void show(boolean readonly, Class back) {

        this.mReadonly = readonly;
        this.mBackClass = back;

        // The home button shows only when the back target is HomeView itself; mHomeButton is set
        // in onInitialize, so this needs an initialized view.
        mHomeButton.setVisibility(mBackClass == HomeView.class ? View.VISIBLE : View.GONE);

        this.startUpdating();
    }

    @Override
    public void front() {

        this.startUpdating();

        super.front();
    }

    @Override
    public void back() {

        this.stopUpdating();

        super.back();
    }

    @Override
    public void onDestroy() {

        // Clearing the Runnable's reference makes any copy still queued do nothing when run; the
        // list and button listeners are then detached.
        this.stopUpdating();

        if (mUpdateRunnable != null)
            mUpdateRunnable.clear();

        mUpdateRunnable = null;

        if (mZonesView != null) {
            mZonesView.setAdapter(null);
            mZonesView.setOnItemClickListener(null);
        }

        mZonesView = null;

        if (mZonesAdapter != null)
            mZonesAdapter.clear();

        mZonesAdapter = null;

        if (mBackButton != null)
            mBackButton.setOnClickListener(null);

        mBackButton = null;

        if (mHomeButton != null)
            mHomeButton.setOnClickListener(null);

        mHomeButton = null;

        super.onDestroy();
    }

    /**
     * Holds the view only through a WeakReference, so a post waiting in the handler does not keep
     * the view reachable; run does nothing once the reference is cleared or collected.
     */
    static class ZoneActivityRunnable implements Runnable {

        private WeakReference<ZonesActivityView> mView;

        public ZoneActivityRunnable(ZonesActivityView view) {
            mView = new WeakReference<ZonesActivityView>(view);
        }

        @Override
        public void run() {
            WeakReference<ZonesActivityView> ref = this.mView;
            ZonesActivityView view = ref != null ? ref.get() : null;
            if (view != null)
                view.updateActivity();
        }

        public void clear() {

            if (mView != null)
                mView.clear();

            this.mView = null;
        }
    }
}
