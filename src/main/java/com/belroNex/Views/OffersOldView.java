/*
 * Shows a list of offers in one of two orders picked by a radio group: by booking distance, or by
 * nearness to the current GPS position, with a toggle adding an MVP flag to the request. show()
 * prepares the screen, forces proximity mode, loads, and starts a countdown that returns to the
 * caller's view. Each load asks the API, then on the UI thread clears and refills the adapter. A
 * load started while another is pending is dropped, not queued. The countdown stops on back() and
 * stop(), and front() restarts it with the time left.
 */
package com.belroNex.Views;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.OffersOldListAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;
import com.belroNex.Widgets.WeakRadioGroupOnCheckedChangeListener;
import com.belroNex.Widgets.WeakToggleButtonOnCheckedChangeListener;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class OffersOldView extends belroNexBaseView {
	private ListView mOffersView;
	private OffersOldListAdapter mOffersAdapter;
	
	private Button mBackButton;
	private Button mHomeButton;
	private Button mReloadButton;
	private RadioGroup mFilterButtons;
	private ToggleButton mMVPButton;
	/**
	 * Null whenever no countdown is running; replaced on every start so only one timer ticks at a
	 * time.
	 */
	BackToHomeCountDownTimer mReturnHomeTimer;

	
	/**
	 * True only while show() checks the proximity button itself, so the radio listener skips its
	 * own load and show() loads once.
	 */
	private boolean mUpdate = false;
	/**
	 * When true, tapping a row opens nothing.
	 */
	private boolean mReadonly;
	/**
	 * View that the finished countdown returns to; it also picks whether the back or the home
	 * button is shown.
	 */
	private Class mBackClass;

	/**
	 * Set by whichever load starts first and cleared on the UI thread after its response is
	 * handled.
	 */
	private AtomicBoolean mLoading = new AtomicBoolean(false);
	/**
	 * Milliseconds left on the countdown, updated on every tick so front() resumes rather than
	 * restarting. For example, a 90 s timer sent to back() after 30 s resumes at about 60000.
	 */
	private long mRetunrHomeTime = 0;
	
	public OffersOldView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	public void onInitialize() {
		setContentView(R.layout.offers_old);

		// Each header is skipped when the layout has no such view; otherwise the configured
		// distance unit is put into its text.
		TextView column1 = (TextView) findViewById(R.id.offers_old_distance1_column);
		if (column1!=null){
			column1.setText(
					String.format(getContext().getString(R.string.offers_old_distance1_column), ClientConfig.getInstance().getDistanceUnits()));
		}
		TextView column2 = (TextView) findViewById(R.id.offers_old_distance2_column);
		if (column2!=null){
			column2.setText(
					String.format(getContext().getString(R.string.offers_old_distance2_column), ClientConfig.getInstance().getDistanceUnits()));
		}		

		mOffersView = (ListView)findView(R.id.offers_old_list);
		mOffersAdapter = new OffersOldListAdapter(getContext(), R.layout.offers_old_row);
		
		mOffersView.setAdapter(mOffersAdapter);
		mOffersView.setOnItemClickListener(new WeakOnItemClickListener<OffersOldView>(this) {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View().showOffers(position);
			}
		});

		mMVPButton = (ToggleButton) findViewById(R.id.offers_old_filter_button);
		// Switching the flag reloads in whichever mode is currently checked.
		mMVPButton.setOnCheckedChangeListener(new WeakToggleButtonOnCheckedChangeListener<OffersOldView>(this){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				View().load();
			}
		});
		
		mBackButton = (Button) findView(R.id.offers_old_back_button); 
		mBackButton.setOnClickListener(new WeakOnClickListener<OffersOldView>(this) {
			@Override
			public void onClick(View v) {
				View().onBackPressed();
			}
		});

		mHomeButton = (Button) findView(R.id.offers_old_home_button); 
		mHomeButton.setOnClickListener(new WeakOnClickListener<OffersOldView>(this) {
			@Override
			public void onClick(View v) {
				View().Service().showPreviousView(HomeView.class, OffersOldView.class);
			}
		});
		
		mReloadButton = (Button) findView(R.id.offers_old_reload_button); 
		mReloadButton.setOnClickListener(new WeakOnClickListener<OffersOldView>(this) {
			@Override
			public void onClick(View v) {
				// Marks offers read first; a successful load then hides this button again.
				View().Service().setOfferRead();
				View().load();
			}
		});
		
		mFilterButtons = (RadioGroup) findView(R.id.offers_old_filter_buttons);
		mFilterButtons.setOnCheckedChangeListener(new WeakRadioGroupOnCheckedChangeListener<OffersOldView>(this) {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ignored while show() is setting the checked button itself.
				if (!View().mUpdate) {
					View().load(checkedId);
				}
			}
		});
	}
	
	/**
	 * Does nothing in read-only mode, or when the service or the row's offer is null.
	 */
	protected void showOffers(int position) {
		if (mReadonly){
			return;
		}
		final Offer offer = mOffersAdapter.getItem(position);
		if (Service()==null || offer==null) return;
		Service().showOfferView(offer);
	}	
	
	protected void load() {
		load(((RadioGroup) findView(R.id.offers_old_filter_buttons)).getCheckedRadioButtonId());
	}
	
	/**
	 * Any id other than the distance button goes to proximity, including -1 from a group with
	 * nothing checked. An analytics screen view is logged first when analytics exists.
	 */
	protected void load(int mode) {
		if (mode == R.id.offers_old_distance_button) {
			if (mService.get().getAppAnalytics()!=null){
				mService.get().getAppAnalytics().distanceScreenView();
			}
			loadDistanceOffers();
		} else {
			if (mService.get().getAppAnalytics()!=null){
				mService.get().getAppAnalytics().proximityScreenView();
			}
			loadProximityOffers();
		}
	}

	/**
	 * Passes the sort text "booking.distance;desc" as is. The adapter is cleared before the result
	 * is checked, so a failed load leaves an empty list and shows the error. The reload button is
	 * hidden only on success.
	 */
	private void loadDistanceOffers() {
		if (mLoading.getAndSet(true))
			return;

		Service().API().offers(0, mMVPButton.isChecked(), "booking.distance;desc", new WeakResponseRunnable<Offer[], OffersOldView>(this) {
			public void run(final com.belroNex.API.APIResponse<Offer[]> data) {
				mParent.get().Service().runOnUiThread(new WeakRunnable<OffersOldView>(mParent.get(), data) {
								public void run() {
									final com.belroNex.API.APIResponse<Offer[]> offers = (com.belroNex.API.APIResponse<Offer[]>)mData;
			
									mParent.get().mOffersAdapter.clear();
									if (offers == null || !offers.succeded()) {
										mParent.get().Service().showError(offers);
									} else {
										if (offers.getResponse()!=null){
											for (final Offer offer : offers.getResponse()) {
												mParent.get().mOffersAdapter.add(offer);
											}
										}
										mParent.get().mReloadButton.setVisibility(View.GONE);
									}
									mLoading.set(false);
								}
							});
			}
		});
	}
	
	protected void loadProximityOffers() {
		if (mLoading.getAndSet(true))
			return;
		
		// Locale.US keeps a decimal point whatever the device locale, so a latitude of 52.5 is
		// always sent as "52.500000".
		Service().API().offers(0, mMVPButton.isChecked(),
				String.format(Locale.US, ";rel_pos{request.lat,request.lng,%f,%f}", Service().GPS().getLat(), Service().GPS().getLng()), 
				new WeakResponseRunnable<Offer[], OffersOldView>(this) {					
					@Override
					public void run(final com.belroNex.API.APIResponse<Offer[]> data) {
						mParent.get().Service().runOnUiThread(new WeakRunnable<OffersOldView>(mParent.get(), data) {
											public void run() {
												final com.belroNex.API.APIResponse<Offer[]> offers = (com.belroNex.API.APIResponse<Offer[]>)mData;
						
												mParent.get().mOffersAdapter.clear();
												if (offers == null || !offers.succeded()) {
													mParent.get().Service().showError(offers);
												} else {
													if (offers.getResponse()!=null){
														for (final Offer offer : offers.getResponse()) {
															mParent.get().mOffersAdapter.add(offer);
														}
													}
													mParent.get().mReloadButton.setVisibility(View.GONE);
												}
												mLoading.set(false);
											}
										});
					}
				});
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Order matters: mUpdate wraps the check so the radio listener does not load, then one
	 * explicit proximity load follows. The config timer is in seconds, and the active timer is
	 * chosen when booked; 30 becomes 30000 ms.
	 */
	public void show(boolean readOnly, Class backClass) {
		mReadonly = readOnly;

		mBackClass = backClass;
		mMVPButton.setVisibility(ClientConfig.getInstance().getEnabledBidsMVP()?View.VISIBLE:View.GONE);
		
		Service().setOfferRead();

		this.mUpdate = true;
		mBackButton.setVisibility(mBackClass != HomeView.class ? View.VISIBLE : View.GONE);
		mHomeButton.setVisibility(mBackClass == HomeView.class ? View.VISIBLE : View.GONE);
		RadioGroup group = (RadioGroup) findView(R.id.offers_old_filter_buttons);
		// Checks the button only when it is not already checked.
		if (group.getCheckedRadioButtonId() != R.id.offers_old_proximity_button) {
			group.check(R.id.offers_old_proximity_button);
		}
		this.mUpdate = false;
		load(R.id.offers_old_proximity_button);
		updateReload();
		mRetunrHomeTime = (mService.get().isBooked()?ClientConfig.getInstance().getBidsReturnActiveTimer():ClientConfig.getInstance().getBidsReturnHomeTimer()) * 1000;
		startHomeTimer(mRetunrHomeTime);
	}

	/**
	 * Shows reload only when the service reports newer offers; returns quietly before the buttons
	 * exist.
	 */
	public void updateReload() {
		if (Service()==null||mReloadButton==null) return;
		if (Service().areNewOffersOld()) {
			mReloadButton.setVisibility(View.VISIBLE);
		} else {
			mReloadButton.setVisibility(View.GONE);
		}
	}

	private void stoptHomeTimer() {
		if (mReturnHomeTimer!=null){
			mReturnHomeTimer.cancel();
			mReturnHomeTimer.clear();
			mReturnHomeTimer = null;
		}
	}
    
	/**
	 * Ticks once a second. A zero or negative time starts no countdown and gives the home button
	 * its fixed label.
	 */
	private void startHomeTimer(long time) {
		if (time>0) {
			if (mReturnHomeTimer != null) {
				mReturnHomeTimer.cancel();
				mReturnHomeTimer.clear();
			}
		
			mReturnHomeTimer = new BackToHomeCountDownTimer(this, time, 1000);
			mReturnHomeTimer.start();
		} else {
			mHomeButton.setText(R.string.offers_old_home_button_notimer);
		}
	}

	/**
	 * Stops the countdown and sets the service's meter-timer disable flag back to false.
	 */
	@Override
	public void stop(){
		stoptHomeTimer();
		if (Service()!=null) {
			Service().setDisableShowMeterTimer(false);
		}
	}

	/**
	 * Resumes with the remaining time kept by onTick.
	 */
	@Override
	public void front() {
		startHomeTimer(mRetunrHomeTime);
	}

	/**
	 * Stops ticking but keeps mRetunrHomeTime for front().
	 */
	@Override
	public void back() {
		stoptHomeTimer();
	}
	
	/**
	 * Holds the view only through a WeakReference, so a pending timer does not keep the view
	 * reachable.
	 */
	static class BackToHomeCountDownTimer extends CountDownTimer {

		WeakReference<OffersOldView> mView;

		public BackToHomeCountDownTimer(OffersOldView view, long startTime, long interval) {
			super(startTime, interval);
			mView = new WeakReference<OffersOldView>(view);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// clear() may have nulled the reference, and the view may have been collected; either
			// case skips the tick.
			if (mView == null) 
				return;
			final OffersOldView view = mView.get();
			if (view == null) 
				return;
			view.mRetunrHomeTime = millisUntilFinished;
			if (view.Service()==null) return;
			// Splits the time into minutes and seconds: 125000 ms gives 2 and 5.
			view.mHomeButton.setText(String.format(mView.get().Service().getString(R.string.offers_old_home_button),
					(int) ((millisUntilFinished / 60000) % 60),
					(int) ((millisUntilFinished / 1000)  % 60)));
		}

		@Override
		public void onFinish() {
			if (mView.get().Service()==null) return;
			// Returns to the view given to show(), naming this class as the one being left.
			mView.get().Service().showPreviousView(mView.get().mBackClass, OffersOldView.class);
		}

		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}

		/**
		 * After this, onTick returns early.
		 */
		public void clear() {
			if (mView != null) 
				mView.clear();
			mView = null;
		}
	}	
	
	/**
	 * Detaches the adapter and listeners and nulls the fields before the base class cleans up.
	 */
	@Override
	public void onDestroy() {
		if (mOffersView!=null){
			mOffersView.setAdapter(null);
			mOffersView.setOnItemClickListener(null);
		}
		mOffersView = null;
		if (mOffersAdapter!=null){
			mOffersAdapter.clear();
		}
		mOffersAdapter = null;
		if (mBackButton!=null){
			mBackButton.setOnClickListener(null);
		}
		mBackButton = null;
		if (mHomeButton!=null){
			mHomeButton.setOnClickListener(null);
		}
		mHomeButton = null;
		if (mReloadButton!=null){
			mReloadButton.setOnClickListener(null);
		}
		mReloadButton = null;
		if (mFilterButtons!=null){
			mFilterButtons.setOnCheckedChangeListener(null);
		}
		mFilterButtons = null;
		super.onDestroy();
	}

}
