/*
 * Shows the live fare or hardware-meter status for an active booking, both in this notification
 * view and, when enabled, in a floating window. Fare-calculator events reach CalculatorRunnable,
 * which queues renderMeter on a single background thread. renderMeter builds a RenderMeter
 * snapshot, either from the calculator (price, distance, tariff, band) or from the meter manager's
 * connection and state. It pushes that snapshot to the floating window while it is visible and,
 * when the service is active, posts updateMeter to the UI thread. Meter-manager and OBD callbacks
 * either re-render or toggle the OBD button. onInitialize must run before any callback arrives,
 * and setCalculator before any render, since renderMeter dereferences the calculator without a
 * null check.
 */
package com.belroNex.Views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.HideValues;
import com.belroNex.API.Entities.enums.DisplayMileageType;
import com.belroNex.API.Entities.enums.DisplayType;
import com.belroNex.API.PaymentType;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.IDistanceProviderListener;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.obd.IOBDDevice;
import com.belroNex.Widgets.AutoFitTextView;
import com.belroNex.Widgets.WeakOnClickListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import wei.mark.standout.StandOutWindow;

/**
 * Listens both to the meter manager (IMeterListener) and, when the distance provider is OBD, to
 * that provider (IDistanceProviderListener).
 */
public class ActiveBookingNotificationMeterView extends
		belroNexBaseNotificationView implements IMeterListener, IDistanceProviderListener {

	private AutoFitTextView mMeterTextView;
	private TextView mTariffTextView;

	private FareCalculator mCalculator;
	private ExecutorService mExecutorService;

	private LinearLayout mMeterBox;
	private LinearLayout mButtons;
    private LinearLayout mLandscapeTopContainer;
    private LinearLayout mLandscapeBottomContainer;

	private CalculatorRunnable mCalculatorListener;
	
	/**
	 * True between showFloatingMeter and hideFloatingMeter; while set, each render also sends its
	 * snapshot to the floating window.
	 */
	private boolean mFloatingVisible = false;
	

	/**
	 * Holds one snapshot of what the display should show. Colour and drawable fields hold theme
	 * attribute ids that are resolved through getThemeResourceId, and updateMeter ignores values
	 * of zero or less. The texts start empty, so the equalsIgnoreCase comparisons never see null.
	 */
	private class RenderMeter {
		public RenderMeter() {
			TariffText = "";
			MeterText = "";
		}

		String TariffText;
		String MeterText;
		int TariffColor;
		int MeterColor;
		int MeterDrawable;
		boolean MeterVisibility;
	}

	/**
	 * mRenderMeter is the last snapshot applied to the views on the UI thread.
	 * mRenderFloatingMeter is the last snapshot recorded for the floating window.
	 */
	private RenderMeter mRenderMeter;
	private RenderMeter mRenderFloatingMeter;

	private ImageButton mOBDButton;

	public ActiveBookingNotificationMeterView(Context context, belroNexActivity parent) {
		super(context, parent);
		// One worker thread runs queued renders in submission order; onDestroy shuts it down.
		mExecutorService = Executors.newSingleThreadExecutor();
		// Uses a weak reference, so the calculator's listener list does not keep this view alive.
		mCalculatorListener = new CalculatorRunnable(this);
		mRenderMeter = new RenderMeter();
		mRenderFloatingMeter = new RenderMeter();
	}
	
    /**
     * Called during View inflation. This is an ideal place to add event
     * handlers programatically.
     */
	@Override
    public void onInitialize() {
        setContentView(R.layout.active_booking_meter_notifier);
        mMeterTextView = (AutoFitTextView) findView(R.id.active_booking_meter_notifier_meter);
        mTariffTextView = (TextView) findView(R.id.active_booking_meter_notifier_tariff);
        mMeterBox = (LinearLayout) findView(R.id.active_booking_meter_notifier_box);
        mButtons = (LinearLayout) findView(R.id.active_booking_meter_notifier_buttons);
        mLandscapeTopContainer = (LinearLayout) findView(R.id.active_booking_meter_notifier_content);
        mLandscapeBottomContainer = (LinearLayout) findView(R.id.active_booking_meter_notifier_content_bottom);

        Button retry = (Button) findView(R.id.active_booking_meter_notifier_retry);        
	    retry.setOnClickListener(new WeakOnClickListener<ActiveBookingNotificationMeterView>(this){
			@Override
			public void onClick(View arg0) {
				belroNexMeterManager.getInstance().retry();
			}
        });
	    
	    mOBDButton = (ImageButton) findView(R.id.active_booking_meter_notifier_obd);
	    mOBDButton.setOnClickListener(new WeakOnClickListener<ActiveBookingNotificationMeterView>(this){
			@Override
			public void onClick(View arg0) {
                View().Service().showOBDSettingsView(false);
			}
        });	    
	    
        // Registered statically with the manager; onDestroy removes it.
        belroNexMeterManager.addListener(this);
        
        // Hidden until onUnavailable reports that the OBD device is gone.
        mOBDButton.setVisibility(View.GONE);
        if (Service().isOBDDistanceProvider())
        	Service().getDistanceProvider().addListener(this);
	}

	/**
	 * Once the executor is shut down, requests are dropped instead of being rejected with
	 * RejectedExecutionException.
	 */
	public void scheduleRenderMeter() {
		if (mExecutorService != null && !mExecutorService.isShutdown() && !mExecutorService.isTerminated()){
			mExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					renderMeter();
				}
			});
		}
	}

    /**
     * Allows adding child View's from outside of this class
     */
    public void addTopView(View view){
        if (mLandscapeTopContainer == null || view == null)
            return;

        // addView throws IllegalStateException if the child already has a parent, so the view is
        // detached first.
        if (view.getParent() != null)
            ((ViewGroup)view.getParent()).removeView(view);

        mLandscapeTopContainer.addView(view);
    }

    /**
     * Allows removing child View's from outside of this class
     */
    public void removeTopView(View view){
        if (mLandscapeTopContainer == null)
            return;

        mLandscapeTopContainer.removeView(view);
    }

    /**
     * Allows adding child View's from outside of this class
     */
    public void addBottomView(View view){
        if (mLandscapeBottomContainer == null || view == null)
            return;

        if (view.getParent() != null)
            ((ViewGroup)view.getParent()).removeView(view);

        mLandscapeBottomContainer.addView(view);
        // The button row is re-laid out so that it picks up the change in the bottom container.
        reLayoutChildren(mButtons);
    }

    /**
     * Re-measures at the view's current measured size and lays it out at its current bounds.
     * forceLayout and requestLayout then mark it for a full pass on the next frame.
     */
    private void reLayoutChildren(View view){
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.forceLayout();
        view.requestLayout();
    }

    /**
     * Allows removing child View's from outside of this class
     */
    public void removeBottomView(View view){
        if (mLandscapeBottomContainer == null)
            return;

        mLandscapeBottomContainer.removeView(view);
        reLayoutChildren(mButtons);
    }

    @Override
	public void onAvailable(int deviceId) {
        // OBD availability only controls the settings button. Any other device triggers a
        // re-render, because the meter colour depends on whether the distance provider is
        // available.
        if (isOBDDevice(deviceId)) {
            Service().runOnUiThread(new WeakRunnable<ActiveBookingNotificationMeterView>(this){
                @Override
                public void run() {
                    mParent.get().mOBDButton.setVisibility(View.GONE);
                }
            });
        } else {
            scheduleRenderMeter();
		}
	}

    @Override
    public void onUnavailable(int deviceId) {
        if (isOBDDevice(deviceId)) {
            Service().runOnUiThread(new WeakRunnable<ActiveBookingNotificationMeterView>(this){
                @Override
                public void run() {
                    mParent.get().mOBDButton.setVisibility(View.VISIBLE);
                }
            });
        } else {
            scheduleRenderMeter();
		}
	}

    private boolean isOBDDevice(int id) {
        if (Service() == null || Service().getDistanceProvider() == null) return false;
        // Checks the type before casting, so a non-OBD provider returns false instead of throwing
        // ClassCastException.
        if (!IOBDDevice.class.isAssignableFrom(Service().getDistanceProvider().getClass())) return false;

        return((IOBDDevice) Service().getDistanceProvider()).isOBD(id);
    }

	/**
	 * Moves the listener off the previous calculator. The new calculator must be non-null, because
	 * addListener is called on it.
	 */
	public void setCalculator(FareCalculator calculator) {
		if(mCalculator != null){
			mCalculator.removeListener(mCalculatorListener);
		}
		mCalculator = calculator;
		mCalculator.addListener(mCalculatorListener);
	}

	public void showView() {
		renderMeter();
	}
	
	/**
	 * Acts only on the first call while hidden. It seeds the floating snapshot with the last
	 * applied snapshot (the same object) and sends it straight away.
	 */
	public void showFloatingMeter()
	{
		if (!mFloatingVisible && Service() != null)
		{
			mFloatingVisible = true;
			Service().showFloating( Service().getFloatingClass(), StandOutWindow.DEFAULT_ID);
			mRenderFloatingMeter = mRenderMeter;
			renderFloating(mRenderFloatingMeter);
		}
	}
	
	public void hideFloatingMeter()
	{
		// Renders synchronously while mFloatingVisible is still true, so the floating window
		// receives one last update before it is hidden.
		renderMeter();
		
		if (mFloatingVisible && Service() != null)
		{
			StandOutWindow.hide(Service(), Service().getFloatingClass(), StandOutWindow.DEFAULT_ID);
		}
		
		mFloatingVisible = false;
	}

	/**
	 * Runs on the UI thread and touches only views whose value differs from the last applied
	 * snapshot. Texts are compared with the view's current text, ignoring case. For example, a
	 * MeterText of "12.50" while "12.50" is shown skips setText.
	 */
	void updateMeter(RenderMeter meter) {

		if ( mTariffTextView!=null && 
				( 
						mRenderMeter == null ||
					!meter.TariffText.equalsIgnoreCase( mTariffTextView.getText().toString() )))
			mTariffTextView.setText(meter.TariffText);

		if ( mMeterTextView!=null && 
				(
						mRenderMeter == null || 
						!meter.MeterText.equalsIgnoreCase( mMeterTextView.getText().toString() )))
			mMeterTextView.setText(meter.MeterText);

		if (  mMeterBox!=null && 
				(
					( mRenderMeter == null || meter.MeterDrawable != mRenderMeter.MeterDrawable) 
					) && 
				meter.MeterDrawable > 0)
		{
			mMeterBox.setBackgroundDrawable(getContext().getResources().getDrawable(getThemeResourceId(meter.MeterDrawable)));
		}

        if ( mMeterTextView!=null && (mRenderMeter == null || meter.MeterColor != mRenderMeter.MeterColor) && meter.MeterColor > 0)
			mMeterTextView.setTextColor(getContext().getResources().getColor(getThemeResourceId(meter.MeterColor)));

		if ( mTariffTextView!=null && (mRenderMeter == null || meter.TariffColor != mRenderMeter.TariffColor) && meter.TariffColor > 0)
			mTariffTextView.setTextColor(getContext().getResources().getColor(getThemeResourceId(meter.TariffColor)));

		// MeterVisibility true shows the retry and OBD buttons in place of the meter text. The
		// hardware-meter path sets it while the meter is disconnected or connecting.
		if (mButtons != null && mMeterTextView != null) {
            if (mRenderMeter == null || meter.MeterVisibility != mRenderMeter.MeterVisibility) {
                mButtons.setVisibility(meter.MeterVisibility ? View.VISIBLE : View.GONE);
                mMeterTextView.setVisibility(!meter.MeterVisibility ? View.VISIBLE : View.GONE);
            }
		}

		// Becomes the baseline that the next call compares against.
		mRenderMeter = meter;
	}

    /**
     * Counts consecutive renders while POB waiting is running; it drives the alternation between
     * the value and the waiting label.
     */
    private int waitTime = 0;

	/**
	 * Synchronized because it is called from the executor thread and also from UI-thread
	 * callbacks, showView and hideFloatingMeter.
	 */
	private synchronized void renderMeter() {
		Booking b;
		RenderMeter meter = new RenderMeter();

		// Uses the software calculator unless a hardware meter is in use that also supports fixed
		// fares.
		if (!mCalculator.isMeter() || mCalculator.isMeterFixedFareNotSupported()) {
			b = mCalculator.getBooking();
			boolean showWaiting = false;

            // Trace of the counter while waiting: renders 1–3 show the value, renders 4–7 show the
            // waiting label, and on render 7 the counter resets to 0, so the cycle repeats. If
            // waiting stops, the counter resets at once.
            if(mCalculator.isPOBWaitTimeStarted())
				waitTime++;
            else
                waitTime = 0;

            if (waitTime > 3) {
                showWaiting = true;

                // Reset the counter once it passes 6
                if (waitTime > 6)
                    waitTime = 0;
            }

			String meterText;
			if (showWaiting) {
				meterText = Service().getString(
						R.string.active_booking_meter_waiting);
			} else if (b != null
					&& (b.getConfig().getDisplayType() == DisplayType.Mileage || (b
                    .getConfig().getDisplayType() == DisplayType.MileageAndPriceOnComplete
                    && (mCalculator == null || !mCalculator.getPayment())))) {

                // Defaults to actual distance when there is no booking; ChargedDistance is used
                // only when the config asks for it.
                DisplayMileageType dmt = DisplayMileageType.ACTUAL;
                if (mCalculator.getBooking() != null) dmt = mCalculator.getBooking().getConfig().getDisplayMileageType();

                // "%.2f" uses the default locale, so 3.456 becomes "3.46", or "3,46" in locales
                // that use a decimal comma.
                meterText = String.format("%.2f", dmt == DisplayMileageType.ACTUAL ? mCalculator.getDistance() : mCalculator.getChargedDistance());
			} else if (b!=null && b.getConfig().getDisplayType() == DisplayType.Cost) {
				// During payment the discounted total is shown; before that, the undiscounted one.
				meterText = String.format("%.2f", (mCalculator.isPayment()) ? mCalculator.getTotalCost() : mCalculator.getTotalCostWithoutDiscount());
			} else {
				meterText = String.format("%.2f",
						(mCalculator.isPayment()) ? mCalculator
								.getTotalPrice() : mCalculator.getTotalPriceWithoutDiscount());
			}

			// While the waiting label is shown, the background and tariff colour switch to the
			// waiting theme attributes.
			meter.MeterDrawable = showWaiting ? R.attr.active_booking_meter_notifier_waiting : R.attr.second_background;
			meter.TariffColor = showWaiting ? R.attr.active_booking_meter_waiting : R.attr.active_booking_meter;

			/* Show the price only when it is not hidden by the config,
			 * or when it is hidden until POB and the booking is after POB
			 */
			HideValues configHideValues = ClientConfig.getInstance().getBooking().getHidePrice();
			// With until_pob, the value stays hidden until the booking is after POB, and the
			// "none" string is shown instead.
			if(configHideValues==HideValues.none ||( configHideValues==HideValues.until_pob && mCalculator.getBooking()!=null && mCalculator.getBooking().isAfterPOB()))
				meter.MeterText = meterText;
			else
				meter.MeterText = Service().getString(R.string.active_booking_meter_notifier_meter_none);


			// When not waiting, an unavailable distance provider switches the meter text to the
			// unavailable colour.
			if (mCalculator.isDistanceProviderAvailable())
				meter.MeterColor = showWaiting ? R.attr.active_booking_meter_waiting : R.attr.active_booking_meter;
			else 
				meter.MeterColor = showWaiting ? R.attr.active_booking_meter_waiting : R.attr.active_booking_meter_unavailabe;

			String tariffString = "";
			
			// Tariff label precedence: mileage display, then fixed fare, then invoice (account)
			// payment, then the calculator's current tariff.
			if (b!=null && (b.getConfig().getDisplayType() == DisplayType.Mileage || (b
                    .getConfig().getDisplayType() == DisplayType.MileageAndPriceOnComplete
                    && (mCalculator == null || !mCalculator.getPayment()))))
				tariffString = Service().getString(
						R.string.active_booking_meter_notifier_mileage);
			else if (b!=null && b.getPayment() !=null && b.getPayment().getFixed()) 
				tariffString = Service().getString(
						R.string.active_booking_meter_notifier_tariff_fixed);
			else if (b!=null  && b.getPaymentType() !=null && b.getPaymentType().compareToIgnoreCase(PaymentType.INVOICE.getValue())==0) 
				tariffString = Service().getString(
						R.string.active_booking_meter_notifier_tariff_account);
			else if (mCalculator != null)
				tariffString = String.format(
						Service().getString(
								R.string.active_booking_meter_notifier_tariff),
						(mCalculator.getTariff()));
			else
				tariffString = String.format(
						Service().getString(
								R.string.active_booking_meter_notifier_tariff),
						Service().getString(
								R.string.active_booking_meter_notifier_tariff_none));
			
			// When the config enables bands, the current band is appended to whichever tariff
			// label was chosen.
			if(ClientConfig.getInstance().getShowBand()){
				tariffString += String
						.format(Service()

										.getString(
				R.string.active_booking_meter_notifier_band),
				mCalculator.getCurrentBand());
			}

			meter.TariffText = tariffString;
		} else {
			// Hardware-meter path. While the meter is disconnected or connecting, MeterText stays
			// empty because the buttons replace it. Otherwise the meter state's string is shown.
			meter.TariffText = Service().getString(
					R.string.active_booking_meter_meter);
			if (belroNexMeterManager.getInstance() != null
					&& (belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.DISCONNECTED
					|| belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTING)) {
				meter.MeterVisibility = true;
			} else if (belroNexMeterManager.getInstance() != null) {
				int status = getState(belroNexMeterManager.getInstance()
						.getState());
				meter.MeterText = Service().getString(status);
				meter.MeterVisibility = false;
			}
		}

        // The floating window is sent data only when the tariff or meter text differs, ignoring
        // case, from mRenderFloatingMeter. That snapshot advances here only while the service is
        // inactive.
        if(mFloatingVisible){
			if (mRenderFloatingMeter != null && (meter.TariffText.equalsIgnoreCase(mRenderFloatingMeter.TariffText)) && (meter.MeterText.equalsIgnoreCase(mRenderFloatingMeter.MeterText)))
				;
			else
				renderFloating(meter);
			
			if (!Service().isActive())
				mRenderFloatingMeter = meter;
		}

		// View updates are posted only while the service is active. The snapshot travels as the
		// WeakRunnable's data.
		if (Service().isActive()){
			Service().runOnUiThread(new WeakRunnable<ActiveBookingNotificationMeterView>(this, meter) {
				@Override
				public void run() {
					mParent.get().updateMeter((RenderMeter)mData);
				}
			});
		}		
	}

	/**
	 * Sends the two texts under "calculator_meter" and "calculator_tariff", with request code 100,
	 * to the service's floating window at the default id.
	 */
	private void renderFloating(RenderMeter meter) {
		if (meter == null)
			return;
					
		Bundle b = new Bundle();
		b.putString("calculator_meter", meter.MeterText);
		b.putString("calculator_tariff", meter.TariffText);

		StandOutWindow.sendData(Service(), Service().getFloatingClass(), StandOutWindow.DEFAULT_ID, 100, b, Service().getFloatingClass(), StandOutWindow.DEFAULT_ID);
	}

	/**
	 * HIRED, VACANT, PAUSED and PAYMENT map to their own strings; any other state, including null,
	 * maps to the disabled string.
	 */
	private int getState(belroNexMeterState state) {
		int status = R.string.active_booking_megter_state_disdabled;

		if (state == belroNexMeterState.HIRED)
			status = R.string.active_booking_megter_state_hired;
		else if (state == belroNexMeterState.VACANT)
			status = R.string.active_booking_megter_state_vacant;
		else if (state == belroNexMeterState.PAUSED)
			status = R.string.active_booking_megter_state_paused;
		else if (state == belroNexMeterState.PAYMENT)
			status = R.string.active_booking_megter_state_payment;

		return status;
	}

	/**
	 * Unregisters from the calculator, meter manager and OBD provider, and clears the weak
	 * reference. Shutting down the executor turns later scheduleRenderMeter calls into no-ops.
	 */
	@Override
	public void onDestroy() {
		if(mCalculator != null){
			mCalculator.removeListener(mCalculatorListener);
		}
		mCalculator= null;
		mMeterTextView = null;
		mTariffTextView = null;
        if(mCalculatorListener != null)
            mCalculatorListener.clear();
		mCalculatorListener = null;
		belroNexMeterManager.removeListener(this);
		if (Service().isOBDDistanceProvider())
			Service().getDistanceProvider().removeListener(this);
		if (mExecutorService != null)
			mExecutorService.shutdown();
		super.onDestroy();
	}

	/**
	 * Running data and payment events are ignored; the display is refreshed only by status and
	 * state changes and by calculator events.
	 */
	@Override
	public void meterRunningData(belroNexMeterData data) {

	}

	@Override
	public void meterPayment(belroNexMeterData data) {
	}

	/**
	 * Renders on the UI thread, which runs renderMeter synchronously there.
	 */
	@Override
	public void statusChanged(belroNexMeterConnectionStatus status) {
		Service().runOnUiThread(new WeakRunnable<ActiveBookingNotificationMeterView>(this) {
            @Override
            public void run() {
                mParent.get().renderMeter();
            }
        });
	}

	@Override
	public void stateChanged(belroNexMeterState state) {
		Service().runOnUiThread(new WeakRunnable<ActiveBookingNotificationMeterView>(this) {
            @Override
            public void run() {
                mParent.get().renderMeter();
            }
        });
	}

	@Override
	public void error(belroNexMeterError error) {

	}

	@Override
	public void onMovement(float distance, float speed, Object data) {
	}

	@Override
	public void panic(PanicType type) {
		
	}
	
	/**
	 * Registered as the calculator's listener; each run queues a background render.
	 */
	static class CalculatorRunnable implements Runnable {
		WeakReference<ActiveBookingNotificationMeterView> mParent;
		public CalculatorRunnable(ActiveBookingNotificationMeterView parent)
		{
			mParent = new WeakReference<ActiveBookingNotificationMeterView>(parent);
		}
		
		@Override
		public void run() {
			mParent.get().scheduleRenderMeter();
		}

		@Override
		protected void finalize() throws Throwable {
            clear();
			super.finalize();
		}

        /**
         * After clear, mParent is null, so a later run would throw a NullPointerException instead
         * of rendering.
         */
        public void clear(){
            if (mParent != null)
                mParent.clear();

            mParent = null;
        }
	}

	/**
	 * Tells the base view that this notification fills the available space.
	 */
	@Override
	public boolean fillsSpace() {
		return true;
	}

}
