/*
 * Lets the driver set the meter calibration factor in one of two ways: by driving a measured
 * stretch so that MeterCalibration.calculateFactor can derive it from the metres collected, or by
 * typing a value. show() resets state and attaches the view to the activity's distance provider.
 * onMovement enables the start button and, while a run is active, adds up distance;
 * toggleCalibrate starts and stops the run. saveCalibration sends the factor and a password to the
 * server, and on success saveCalibrationResponse stores it under the returned seal number and
 * leaves the screen. Widget updates go through runOnUiThread.
 */
package com.belroNex.Views;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Calibration;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.IDistanceProvider;
import com.belroNex.Util.IDistanceProviderListener;
import com.belroNex.Util.Meter.MeterCalibration;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakTextWatcher;

import java.math.BigDecimal;
import java.math.MathContext;

public class MeterSealCalibrationView extends belroNexBaseView implements IDistanceProviderListener {
	/**
	 * True while a measured run is in progress; movement then adds to mDistance and the factor
	 * field is locked.
	 */
	private boolean 				mStarted;
	
	/**
	 * Metres gathered in the current run; zero means nothing was measured, which makes
	 * saveCalibration read the typed factor instead.
	 */
	private float 					mDistance;
	/**
	 * Factor stored when the screen was shown; typed values are compared against it.
	 */
	private BigDecimal 				mPrevCalibrationFactor;
	/**
	 * Factor displayed in the field: zero during a run, then the value derived from the measured
	 * distance.
	 */
	private BigDecimal 				mCalibrationFactor;
	private boolean 				mCalibrationFactorChanged;
	
	private TextView 				mDistanceText;
	private EditText 				mCalibrationFactorText;
	private EditText 				mPasswordText;
	private ViewGroup				mConfirmationContainer;
	
	private Button 					mHomeButton;
	private Button 					mCalibrateButton; 
	
	private IDistanceProvider		mDistanceProvider;
	
	public MeterSealCalibrationView(Context context, belroNexActivity service) {
		super(context, service);
	}

	protected void onInitialize() {
		setContentView(R.layout.meter_seal_calibration);
		
		mDistanceText				= (TextView) findViewById(R.id.meter_seal_calibration_distance);
		mCalibrationFactorText 		= (EditText) findViewById(R.id.meter_seal_calibration_factor);
		mPasswordText 				= (EditText) findViewById(R.id.meter_seal_calibration_confirm_password);
		mConfirmationContainer 		= (ViewGroup) findViewById(R.id.meter_seal_confirm_container);
		
		// setText calls from UpdateUIInternal and clear also fire this watcher, so values set by
		// code are checked too.
		mCalibrationFactorText.addTextChangedListener(new WeakTextWatcher<MeterSealCalibrationView>(this){
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) { View().calibrationFactorChanged(); }
		});
		
		mCalibrateButton = (Button) findViewById(R.id.meter_seal_calibration_start);
		mCalibrateButton.setOnClickListener(new WeakOnClickListener<MeterSealCalibrationView>(this) {
			public void onClick(View v) { View().toggleCalibrate(); }
		});
		
		Button confirmButton = (Button)findViewById(R.id.meter_seal_calibration_confirm);
		confirmButton.setOnClickListener(new WeakOnClickListener<MeterSealCalibrationView>(this) {
			public void onClick(View v) { View().saveCalibration(); }
		});
		
		findView(R.id.meter_seal_calibration_back_button).setOnClickListener(new WeakOnClickListener<MeterSealCalibrationView>(this) {
			public void onClick(View v) { View().onBackPressed(); }
		});
        
        mHomeButton = (Button) findView(R.id.meter_seal_calibration_home_button);
		mHomeButton.setOnClickListener(new WeakOnClickListener<MeterSealCalibrationView>(this) {
			public void onClick(View v) { 
				View().stopCalibration();				
				View().Service().showPreviousView(HomeView.class, MeterSealCalibrationView.class); 
			}
		});
	}
	
	private void calibrationFactorChanged(){
		String str = mCalibrationFactorText.getText().toString().trim();
		try {
			// Empty or non-numeric text throws and is ignored, leaving the confirmation as it was;
			// the empty text set by clear() ends here. compareTo ignores scale, so typing 1.50
			// against a stored 1.5 does not count as a change.
			BigDecimal curval = new BigDecimal(str, MathContext.UNLIMITED);			
			mCalibrationFactorChanged = curval.compareTo(mPrevCalibrationFactor) != 0;
			// Shown when a finished run has distance, or whenever the typed value differs from the
			// stored one.
			showConfirmation(!mStarted && mDistance != 0f || mCalibrationFactorChanged);			
		} catch (NumberFormatException e){ }
	}
	
	/**
	 * Checks run in order, password first and then factor; each stops at the first error and marks
	 * its own field.
	 */
	private void saveCalibration(){
		String password = mPasswordText.getText().toString().trim();
		if (password == null || password.length() == 0) {
			mPasswordText.setError(Service().getString(R.string.meter_seal_calibration_confirm_password_required)); 
			return;
		} else {
			mPasswordText.setError(null);
		}
		String calibrationFactorStr = mCalibrationFactorText.getText().toString().trim();
		
		BigDecimal calibrationFactor = mCalibrationFactor;		
		// With no measured distance the typed text is the factor; after a run the derived
		// mCalibrationFactor is sent and the field's text is not read.
		if (mDistance == 0f) {
			try {
				calibrationFactor =  new BigDecimal(calibrationFactorStr, MathContext.UNLIMITED); 
			} catch (NumberFormatException e) {
				mCalibrationFactorText.setError(Service().getString(R.string.meter_seal_calibration_factor_required));
				return;
			}
		}
		
		// A zero factor, whether from a run with no distance or a typed 0, is refused.
		if (calibrationFactor.doubleValue() == 0d) {
			mCalibrationFactorText.setError(Service().getString(R.string.meter_seal_calibration_factor_required));
			return;
		} else {
			mCalibrationFactorText.setError(null);
		}
				
		// The factor travels as mData so the callback stores exactly the value sent; a failed or
		// null response goes to showError.
		Service().API().sealCalibration(calibrationFactor.toString(), password, R.string.loader_default_title, new WeakResponseRunnable<Calibration, MeterSealCalibrationView>(this, calibrationFactor) {
			public void run(APIResponse<Calibration> response) {
				if (response != null && response.succeded())
					mParent.get().saveCalibrationResponse(response, (BigDecimal) mData);
				else
					mParent.get().Service().showError(response);
			}			
		});
	}
	
	/**
	 * Stores the factor locally under the seal number from the response, then leaves through
	 * onBackPressed, which also detaches the distance listener.
	 */
	private void saveCalibrationResponse(APIResponse<Calibration> response, BigDecimal calibration){
		MeterCalibration.saveCalibration(response.getResponse().getSealNumber(), calibration);
		hideKeyboard();
		onBackPressed();
	}
	
	private void hideKeyboard(){
		Service().hideKeybord(mPasswordText);
		Service().hideKeybord(mCalibrationFactorText);
	}
	
	/**
	 * Starting zeroes distance and factor and flags MeterCalibration as calibrating; stopping
	 * reverses that and derives the factor from the metres gathered.
	 */
	public void toggleCalibrate() {
		mStarted = !mStarted;
		if (mStarted) { 
			mDistance = 0;
			mCalibrationFactor = new BigDecimal(0);
			MeterCalibration.setCalibrating(true);
			mDistanceProvider.start();
		} else {
			mDistanceProvider.stop();
			MeterCalibration.setCalibrating(false);
			recalculateFactor();
		}
		UpdateUI();
	}
	
	private void recalculateFactor(){
		mCalibrationFactor = MeterCalibration.calculateFactor(mDistance);
	}
	
	/**
	 * Each showing starts fresh: state is reset, and the start button stays disabled until the
	 * provider reports its first movement.
	 */
	public void show(boolean hideHome) {
		mHomeButton.setVisibility(hideHome ? View.GONE : View.VISIBLE);
		clear();
		
		mCalibrateButton.setEnabled(false);
		
		mDistanceProvider = Service().getDistanceProvider();
		mDistanceProvider.addListener(this);
		mDistanceProvider.start();
		
		UpdateUI();
	}
	
	
	private void showConfirmation(boolean mask){
		mConfirmationContainer.setVisibility(mask ? View.VISIBLE : View.GONE);
	}
	
	private void clear(){		
		mStarted = false;
		mDistance = 0f;
		// Baseline and displayed factor both start at the stored value, so no change is flagged
		// until the user edits it.
		mPrevCalibrationFactor = mCalibrationFactor = MeterCalibration.getCalibrationFactor();
		
		mPasswordText.setError(null);
		mPasswordText.setText("");
		mCalibrationFactorText.setError(null);
		mCalibrationFactorText.setText("");
	}
	
	private void UpdateUI() {
		Service().runOnUiThread(new WeakRunnable<MeterSealCalibrationView>(this) {
            public void run() { mParent.get().UpdateUIInternal(); }
		});
	}
	
	/**
	 * The start label appears only after a finished run with distance, and the stop label only
	 * while running; a fresh screen keeps the layout's label.
	 */
	private void UpdateUIInternal() {
		updateDistanceUI();		
		mCalibrationFactorText.setEnabled(!mStarted);
		mCalibrationFactorText.setText(mCalibrationFactor.toString());
		
		if (!mStarted && mDistance != 0){
			mCalibrateButton.setText(R.string.meter_seal_calibration_start);
		} else if (mStarted){
			mCalibrateButton.setText(R.string.meter_seal_calibration_stop);
		}
		
		showConfirmation(!mStarted && (mDistance != 0 || mCalibrationFactorChanged));
	}
	
	private void updateDistanceUI(){
		Service().runOnUiThread(new WeakRunnable<MeterSealCalibrationView>(this) {
			public void run() {
				mParent.get().mDistanceText.setText(String.format("%1$.2f %2$s", getDistance(), ClientConfig.getInstance().getDistanceUnits()));
			}
		});
	}
	
	private double getDistance(){
		// Any unit other than KM, ignoring case, is treated as miles: 1500 m shows as 1.50 with KM
		// and as 0.93 otherwise.
		double ratio = ClientConfig.getInstance().getDistanceUnits().compareToIgnoreCase("KM") == 0 ? 0.001d : 0.000621371192d;
		return mDistance * ratio; 
	}
	
	public void onMovement(float distance, float speed, Object data) {
		if (mStarted) {
			// Each callback adds the distance in metres that it reports.
			mDistance += distance;
			updateDistanceUI();
		} else {
			// Before a run starts, any movement report enables the start button.
			updateStartButton();
		}
	}

	private void updateStartButton(){
		Service().runOnUiThread(new WeakRunnable<MeterSealCalibrationView>(this) {
			public void run() {
				mCalibrateButton.setEnabled(true);
			}
		});
	}
	
	@Override 
	public void onAvailable(int source) { 
	}

	@Override 
	public void onUnavailable(int source) { 
	}
	
	@Override 
	public void onBackPressed(){
		stopCalibration();
		super.onBackPressed();
	}
	
	private void stopCalibration(){
		if (mStarted){
			toggleCalibrate();
			// Zeroing after the toggle keeps the derived factor in mCalibrationFactor, but makes a
			// later saveCalibration read the field text.
			mDistance = 0f;
		}
		// Leaving the screen detaches it from the provider; show() attaches it again.
		mDistanceProvider.removeListener(this);
	}
}
