/*
 * Shows the zones that have bids, refreshes them on a repeating schedule, and asks the API for an
 * offer when the driver taps a zone. show() and front() start a chain: startUpdateBids posts the
 * single BidsRunnable to mHandler, which calls load(); load() requests zones and hands the result
 * to zoneLoaded() on the UI thread, and zoneLoaded() posts the next run while mUpdating is set.
 * mLoading keeps a second request from starting while one is pending. A BackToHomeCountDownTimer
 * counts down on the home button and then shows mBackClass. back(), stop() and onDestroy() cancel
 * both the refresh chain and the timer.
 */
package com.belroNex.Views;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.OffersListAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;
import com.belroNex.Widgets.WeakToggleButtonOnCheckedChangeListener;
import com.belroNex.Widgets.belroNexAlertDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class OffersView extends belroNexBaseView
{
	private ListView 		mOffersView;
	private Handler 		mHandler;
	private OffersListAdapter 	mOffersAdapter;
	/**
	 * Set by startUpdating and cleared by stopUpdating; load() and zoneLoaded() post the next
	 * refresh only while it is true.
	 */
	private boolean 		mUpdating = false;
	/**
	 * One instance serves for the life of the view, so removeCallbacks can find and cancel the
	 * pending post.
	 */
	private BidsRunnable 	mUpdateRunnable;
	private Button 			mBackButton;
	private Button 			mHomeButton;
	private Button 			mSortButton;
	private ToggleButton 	mMVPButton;
	private TextView 		mHeaderView;
	/**
	 * The view shown when the countdown ends; it also decides whether the back or the home button
	 * is shown.
	 */
	private Class           mBackClass;
	private boolean         mReadonly;
	/**
	 * Milliseconds left on the return timer. onTick keeps it current, so front() restarts the
	 * timer from the remaining time rather than the full length.
	 */
	private long 		mRetunrHomeTime = 0;
	/**
	 * True from the moment a zonesBids request is sent until zoneLoaded runs.
	 */
	private AtomicBoolean 	mLoading = new AtomicBoolean(false);
 
	
	
	
	public OffersView(Context context, belroNexActivity service) 
	{
		super(context, service);
		
		// Created here, but mHandler only exists after onInitialize, so nothing may post this
		// runnable before then.
		mUpdateRunnable = new BidsRunnable(this);
	}
	
	
	
	/**
	 * Activity lifecycle. Initialize view.
	 * 
	 * Creates all internal UI objects, set onClick handlers, initialize offers
	 * list adapter for ListView.
	 */
	@Override
	public void onInitialize() 
	{
		setContentView(R.layout.offers);
		
		// Create handler for UI updates
		mHandler = new Handler(getPostLooper());
		
		// Get all views.
	    mOffersView = (ListView)findView(R.id.offers_list);
		// Create adapter
		mOffersAdapter = new OffersListAdapter(getContext(), R.layout.offers_row);
		
		//set adapter for list
		mOffersView.setAdapter(mOffersAdapter);
		// register click listener for list
		mOffersView.setOnItemClickListener(new WeakOnItemClickListener<OffersView>(this)
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	// The list position indexes straight into mOffersAdapter.
            	View().selectOffer(position);
            }
            
        });
		
    	// Get buttons
    	mHeaderView = (TextView)findView(R.id.offers_header);
		mBackButton = (Button)findView(R.id.offers_back_button);
		mHomeButton = (Button)findView(R.id.offers_home_button);
		mSortButton = (Button)findView(R.id.offers_sort_button);
		
		// Register click listener to back button
		mBackButton.setOnClickListener(new WeakOnClickListener<OffersView>(this)
		{
			@Override
			public void onClick(View v) 
			{
				View().onBackPressed();
			}
		});

		// Register click listener to home button
		mHomeButton.setOnClickListener(new WeakOnClickListener<OffersView>(this)
		{
			@Override
			public void onClick(View v) 
			{
				View().Service().showPreviousView(HomeView.class, OffersView.class);
			}
		});

		// Register click listener to sort button
		mSortButton.setOnClickListener(new WeakOnClickListener<OffersView>(this)
		{
			@Override
			public void onClick(View v) 
			{
				View().sort();
			}
		});

		// Register checked change listener to MVP filter button
		mMVPButton = (ToggleButton)findViewById(R.id.offers_filter_button);
		// The toggle state is sent as the MVP flag to zonesBids, so any change reloads the list at
		// once.
		mMVPButton.setOnCheckedChangeListener(new WeakToggleButtonOnCheckedChangeListener<OffersView>(this)
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				View().load();
			}
		});
	}
	

	/**
	 * Called from UI thread.
	 * Called when user select some offer.
	 */
	protected void selectOffer(int position) 
	{
		// In read-only mode the list is for display only and taps do nothing.
		if (mReadonly)
		{
			return;
		}
		
		Zone zone = mOffersAdapter.getItem(position);
		// Zones with no bids cannot produce an offer, so no request is sent.
		if (zone.getBids() == 0)
			return;
		
		if (Service() != null && zone != null)
		{
			// The MVP flag sent here matches the one used to load the list.
			Service().API().offer(zone.getID(), mMVPButton.isChecked(), R.string.loader_default_title, 
							new WeakResponseRunnable<Offer, OffersView>(this)
			{

				@Override
				public void run(APIResponse<Offer> response) 
				{
					// The current offer is cleared before the outcome is checked, so it is gone
					// even when the request fails.
					mParent.get().Service().clearCurrentOffer();
					if (response != null && response.succeded())
					{
						// A successful response with no body means no offer was available, and a
						// dialog says so instead of opening the offer view.
						if (response.getResponse()!= null)
						{
							mParent.get().Service().showOfferView(response.getResponse());
						}
						else
						{
				    		new belroNexAlertDialog(OffersView.this.Service())
				    		.setIcon(android.R.drawable.ic_dialog_alert)
				    		.setTitle(R.string.offers_no_offer_title)
				    		.setMessage(R.string.offers_no_offer_message)
				    		.setPositiveButton(R.string.offers_no_offer_ok, null)
				    		.show();
						}
					}
					else
					{
			    		mParent.get().Service().showError(response);
					}
				}
			});
		}
		
	}
	


	/**
	 * Called from UI thread.
	 * Start zones update.
	 */
	protected void load() 
	{
		// When offline or without a service, the list is emptied on the UI thread and no request
		// is made.
		if (Service() == null || Service().isOffline())
		{
			if (Service() != null)
			{
				Service().runOnUiThread(new WeakRunnable<OffersView>(this)
				{
					@Override
					public void run() 
					{
						mParent.get().mOffersAdapter.clear();
					}
				});
			}
			
			// The next run is still scheduled, so polling picks up again once the service is
			// online. For example, getSyncBids() of 15 gives a 15000 ms delay.
			if (mUpdating && ClientConfig.getInstance().getSyncBids()>0)
			{
				startUpdateBids(ClientConfig.getInstance().getSyncBids()*1000);
			}
			return;
		}
		// getAndSet returns the previous value, so only a caller that finds the flag false sends a
		// request. Later ticks are skipped until zoneLoaded resets it.
		if (!mLoading.getAndSet(true) && Service() != null)
		{
			Service().API().zonesBids(0, mMVPButton.isChecked(), new WeakResponseRunnable<Zone[], OffersView>(this)
			{
				@Override
				public void run(APIResponse<Zone[]> response) 
				{
					if (mParent.get().Service() != null)
					{
						// The response is carried as the runnable's data and handled on the UI
						// thread, because zoneLoaded changes the adapter.
						mParent.get().Service().runOnUiThread(new WeakRunnable<OffersView>(mParent.get(), response)
						{
							@Override
							public void run() 
							{
								mParent.get().zoneLoaded((APIResponse) mData);
							}
						});
					}
						
				}
			});
		}
	}



	/**
	 * Called from UI thread.
	 * Called with the result of loading zones.
	 */
	protected void zoneLoaded(APIResponse<Zone[]> response) 
	{
		// After a failed or null response the old list stays on screen, but the flag reset and
		// rescheduling below still run.
		if (response != null && response.succeded())
		{
	    	if (mOffersAdapter != null)
	    	{
	        	mOffersAdapter.clear();
	        	if (response.getResponse() != null)
        		{
	        		for (Zone zone : response.getResponse())
	        		{
	        			// Titles come from the activity's cached zone map when it has the zone's
	        			// ID; otherwise the title from the response is kept.
	        			Zone cached_zone = (belroNexActivity.getZones().indexOfKey(zone.getID())>=0)?
	        							belroNexActivity.getZones().get(zone.getID()):null;
	        			
	        			if (cached_zone != null)
	        				zone.setTitle(cached_zone.getTitle());
        				mOffersAdapter.add(zone);
	        		}
        		}
	    	}
	    	
	    	if (mOffersAdapter != null)
	    	{
	    		mOffersAdapter.notifyDataSetChanged();
	    	}
    	}
    	
    	// Reset whatever the outcome, so the next scheduled load can send a request.
    	mLoading.set(false);

		// Each load schedules the next one only after it finishes, so the gap is measured from the
		// end of the previous load and never from a fixed start time.
		if (mUpdating && ClientConfig.getInstance().getSyncBids()>0)
		{
			startUpdateBids(ClientConfig.getInstance().getSyncBids()*1000);
		}
	}


	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}



	/**
	 *  Additional internal call to before showing view.
	 */
	public void show(boolean readonly, Class backClass)
	{
		// Relies on onInitialize having created the buttons and header.
		mReadonly = readonly;
		mBackClass = backClass;
		
		//configure buttons
		mMVPButton.setVisibility(ClientConfig.getInstance().getEnabledBidsMVP()?View.VISIBLE:View.GONE);
		// Only one of back and home is visible: home when returning to HomeView, back otherwise.
		mBackButton.setVisibility(mBackClass != HomeView.class?View.VISIBLE:View.GONE);
		mHomeButton.setVisibility(mBackClass == HomeView.class?View.VISIBLE:View.GONE);

		mHeaderView.setText(mBackClass != HomeView.class?R.string.offers_header_readonly:R.string.offers_header);

		// Start offers updating
		startUpdating();
		
		// start return home timer
		mRetunrHomeTime = (mService.get().isBooked() 
				? ClientConfig.getInstance().getBidsReturnActiveTimer() 
						: ClientConfig.getInstance().getBidsReturnHomeTimer())*1000;
		// The timer setting is in seconds and depends on whether the driver is booked. For
		// example, 90 gives 90000 ms, and 0 or less shows the home label without a countdown.
		startHomeTimer(mRetunrHomeTime);
	}
	
	

	/**
	 *  Countdown timer for calling back to home view
	 */
	BackToHomeCountDownTimer mReturnHomeTimer;
	
	/**
	 * Ticks once a second (startHomeTimer passes 1000) and holds the view only through a
	 * WeakReference.
	 */
	static class BackToHomeCountDownTimer extends CountDownTimer 
	{
		WeakReference<OffersView> mView;

		public BackToHomeCountDownTimer(OffersView view, long millisInFuture, long countDownInterval) 
		{	
			super(millisInFuture, countDownInterval);
			mView = new WeakReference<OffersView>(view);
		}
		@Override
		public void onTick(long millisUntilFinished)
		{
			// For 90000 ms left, the label gets 90000/60000%60 = 1 minute and 90000/1000%60 = 30
			// seconds.
			mView.get().mRetunrHomeTime = millisUntilFinished;
			if (mView.get().Service() != null)
				mView.get().mHomeButton.setText(String.format(mView.get().Service().getString(R.string.offers_home_button),
					(int)(millisUntilFinished / 60000 % 60),
					(int)(millisUntilFinished / 1000) % 60));
		}

		@Override
		public void onFinish() 
		{
			// Shows the view that was passed to show() as backClass.
			if (mView.get().Service() != null)
				mView.get().Service().showPreviousView(mView.get().mBackClass, OffersView.class);
		}

		@Override
		protected void finalize() throws Throwable
		{
			clear();
			super.finalize();
		}

		public void clear() {
			if (mView != null)
			{
				mView.clear();
			}
			mView = null;
		}
	}

	
	/**
	 * Cancels the timer, then drops its view reference, so a stopped timer cannot change the label
	 * or switch views.
	 */
	private void stoptHomeTimer()
	{
		if (mReturnHomeTimer != null)
		{
			mReturnHomeTimer.cancel();
			mReturnHomeTimer.clear();
			mReturnHomeTimer = null;
		}
	}

	
	/**
	 * Any running timer is cancelled before it is replaced, so at most one countdown is active at
	 * a time.
	 */
	private void startHomeTimer(long time)
	{
		if (time > 0)
		{
			if (mReturnHomeTimer != null)
			{
				mReturnHomeTimer.cancel();
				mReturnHomeTimer.clear();
			}
			
			mReturnHomeTimer = new BackToHomeCountDownTimer(this, time, 1000);
			mReturnHomeTimer.start();
		}
		else
			mHomeButton.setText(R.string.offers_home_button_notimer);
	}

	
	/**
	 * Activity lifecycle. Called when view is going to stop.
	 */
	@Override
	public void stop() 
	{
		// The refresh chain and timer are stopped before the adapter is cleared, so a pending load
		// cannot refill the list.
		stoptHomeTimer();
		stopUpdating();
		
		mOffersAdapter.clear();

		if (Service() != null)
		{
			Service().setDisableShowMeterTimer(false);
		}
		
		super.stop();
	}
	
	
	
	/**
	 * Enable updating of offers and start UI updates
	 */
	private void startUpdating()
	{
		// Cancels any pending run, then loads almost at once (10 ms) instead of waiting a full
		// sync period.
		stopUpdating();
		
		mUpdating = true;

		startUpdateBids(10);
	}
	

	/**
	 * Disable updating of offers and stop UI updates
	 */
	public void stopUpdating()
	{
		mUpdating = false;
		
		if (mUpdateRunnable != null)
			mHandler.removeCallbacks(mUpdateRunnable);
	}
	
	
	/**
	 * Start bids update runnable
	 */
	private void startUpdateBids(int delay)
	{
		// Removing the pending post first keeps at most one refresh queued, even when load and
		// zoneLoaded both schedule one.
		if (mUpdateRunnable != null)
		{
			mHandler.removeCallbacks(mUpdateRunnable);
		}
		mHandler.postDelayed(mUpdateRunnable, delay);
	}
	

	/**
	 *  Notify view it is in front
	 */
	@Override
	public void front()
	{
		// The timer resumes from the value onTick last stored; if it reached zero or less, the
		// home label shows with no countdown.
		startUpdating();
		
        startHomeTimer(mRetunrHomeTime);
	}
	

	/**
	 *  Notify view it is in back
	 */
	@Override
	public void back()
	{
		stopUpdating();
        stoptHomeTimer();
	}
	
	
	/**
	 *  BidsRunnable is created to update bids in OffersView.
	 *  
	 *  Weak reference prevent holding object in  memory.
	 */
	static class BidsRunnable implements Runnable
	{
		private WeakReference<OffersView> mView;
		
		public BidsRunnable(OffersView view)
		{
			mView = new WeakReference<OffersView>(view);
		}
    	
    	@Override
        public void run()
        {
    		// Does nothing once the view has been collected or clear() has run.
    		if (mView != null && mView.get() != null)
    			mView.get().load();
        }
    	

		@Override
		protected void finalize() throws Throwable
		{
			clear();
			super.finalize();
		}

		public void clear() {
			if (mView != null)
			{
				mView.clear();
			}
			mView = null;
		}

    }
	
	

	@Override
	protected void finalize() throws Throwable 
	{
		onDestroy();
		
	    super.finalize();
	}

	
	
	/**
	 *  Destroy view and their dependencies if they not depend from activity.
	 */
	@Override
	public void onDestroy()
	{
		// Timer and updates are stopped while mHandler still exists, because stopUpdating calls
		// removeCallbacks on it.
		stoptHomeTimer();
		stopUpdating();
		if (mUpdateRunnable != null)
		{
			// Cutting the runnable's link to this view means a run still in the queue cannot call
			// load() on a destroyed view.
			mUpdateRunnable.clear();
		}
		mUpdateRunnable = null;
		mHandler = null;
		if (mOffersView != null)
		{
			mOffersView.setAdapter(null);
			mOffersView.setOnItemClickListener(null);
		}
    	mOffersView = null;
    	if (mOffersAdapter != null)
    	{
    		mOffersAdapter.clear();
    	}
    	mOffersAdapter = null;

    	
    	if (mBackButton != null)
    	{
    		mBackButton.setOnClickListener(null);
    	}
    	mBackButton = null;
    	if (mHomeButton != null)
    	{
    		mHomeButton.setOnClickListener(null);
    	}
    	mHomeButton = null;
    	if (mSortButton != null)
    	{
    		mSortButton.setOnClickListener(null);
    	}
    	mSortButton = null;
    	
    	mHeaderView = null;
		
		super.onDestroy();
	}

	
	
	protected void sort()
	{

	}
	
	
	
}
