/*
 * Shows the stored meter seal details from MeterCalibration and leads to the calibration,
 * test-mode and tariff screens. show() records whether the home button is hidden and passes that
 * choice on to the calibration and tariff screens. Each time the view comes to the front, front()
 * posts a refresh of the labels to the UI thread.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.MeterCalibration;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;

public class MeterSealView extends belroNexBaseView {
	private boolean 				mHideHome;
	
	private TextView				mSealDateText;
	private TextView				mSealNumberText;
	private TextView 				mCalibrationFactorText;
	
	private Button 					mHomeButton;
	
	public MeterSealView(Context context, belroNexActivity service) {
		super(context, service);
	}

	protected void onInitialize() {
		setContentView(R.layout.meter_seal);
		
		mSealDateText 			= (TextView) findViewById(R.id.meter_seal_date);
		mSealNumberText 		= (TextView) findViewById(R.id.meter_seal_number);
		mCalibrationFactorText	= (TextView) findViewById(R.id.meter_seal_calubration_factor);
		
		findViewById(R.id.meter_seal_calibrate).setOnClickListener(new WeakOnClickListener<MeterSealView>(this) {
			public void onClick(View v) { View().showCalibrate(); }
		});
		
		findViewById(R.id.meter_seal_test).setOnClickListener(new WeakOnClickListener<MeterSealView>(this) {
			public void onClick(View v) { View().startTest();  }
		});
		
		findViewById(R.id.meter_seal_tariff).setOnClickListener(new WeakOnClickListener<MeterSealView>(this) {
			public void onClick(View v) { View().showTariff(); }
		});

		findView(R.id.meter_seal_back_button).setOnClickListener(new WeakOnClickListener<MeterSealView>(this) {
			public void onClick(View v) { View().onBackPressed(); }
		});
		
        mHomeButton = (Button) findView(R.id.meter_seal_home_button);
		mHomeButton.setOnClickListener(new WeakOnClickListener<MeterSealView>(this) {
			public void onClick(View v) { View().Service().showPreviousView(HomeView.class, MeterSealView.class); }
		});
	}
	
	private void showTariff() {
		Service().showTariffView(mHideHome);
	}
	
	private void startTest(){
		Service().setTestMode(true);
		Service().streetJob(false, null, true);
	}
	
	private void showCalibrate(){
		Service().showMeterSealCalibrationView(mHideHome);
	}
	
	/**
	 * The flag is kept so the calibration and tariff screens open with the same home-button
	 * visibility.
	 */
	public void show(boolean hideHome) {
		mHideHome = hideHome;
		mHomeButton.setVisibility(hideHome ? View.GONE : View.VISIBLE);
	}
	
	private void UpdateUI() {
		Service().runOnUiThread(new WeakRunnable<MeterSealView>(this) {
            public void run() { mParent.get().UpdateUIInternal(); }
		});
	}
	
	/**
	 * Missing date or number values show the not-available text; a zero calibration date shows
	 * that text in place of the factor as well.
	 */
	private void UpdateUIInternal() {
		String na = Service().getString(R.string.meter_seal_na);
		String sealDate = MeterCalibration.getCalibrationDateFormated();
		mSealDateText.setText(sealDate == null ? na : sealDate);
		mSealNumberText.setText(MeterCalibration.getCalibrationNumber() == null ? na : MeterCalibration.getCalibrationNumber());
		mCalibrationFactorText.setText((MeterCalibration.getCalibrationDate() == 0) ? na : MeterCalibration.getCalibrationFactor().toString());
	}
	
	/**
	 * Refreshing on each front() picks up a factor saved on the calibration screen before the user
	 * returns here.
	 */
	public void front(){
		super.front();
		UpdateUI();
	}
}
