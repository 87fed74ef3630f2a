/*
 * A settings screen for the card device reached through the PIMManager singleton. onInitialize
 * wires the device settings, receipt reprint, VIP/audio toggle, signature toggle, back and home
 * controls. show first hides or disables the device controls, then reveals each one the manager
 * reports it supports. The VIP value is fetched asynchronously and applied on the UI thread, and
 * only then is the VIP button enabled. show uses the widgets, so it needs onInitialize to have run
 * first.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakToggleButtonOnCheckedChangeListener;

public class PIMSettingsView extends belroNexBaseView {

	private Button mBackButton;
	private Button mHomeButton;

	private Button mPIMSettingsButon;
	private Button mPIMPrintReceiptButon;
	private Button mPIMVipButon;
	
	private ToggleButton mSignatureDisableButton;

	public PIMSettingsView(final Context context, final belroNexActivity parent) {
		super(context, parent);
	}

	@Override
	public void onInitialize() {
		this.setContentView(R.layout.pim_settings);
		
		mPIMSettingsButon = (Button) findViewById(R.id.pim_settings_settings);
		mPIMSettingsButon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (PIMManager.getInstance() != null)
					PIMManager.getInstance().settings();
			}
		});

		mPIMPrintReceiptButon = (Button) findViewById(R.id.pim_settings_print);
		mPIMPrintReceiptButon.setOnClickListener(new WeakOnClickListener<PIMSettingsView>(this) {

			@Override
			public void onClick(View view) {
				if (PIMManager.getInstance() != null) {
					// The last booking is fetched first. A receipt prints only if the booking
					// carries payment data; otherwise the receipt error is shown. A failed call
					// shows the API error.
					Service().API().getLastBookingDetails(R.string.loader_default_title, new WeakResponseRunnable<Booking, PIMSettingsView>(View()) {

						@Override
						public void run(APIResponse<Booking> parameter) {
							if (parameter.succeded()) {
								if (parameter.getResponse() != null && parameter.getResponse().getPayment() != null)
									PIMManager.getInstance().printLastReceipt(parameter.getResponse());
								else
									mParent.get().Service().showError(R.string.pim_print_receipt_error);
							}
							else {
								mParent.get().Service().showError(parameter);
							}
						}
					});
				}
			}
		});

		mPIMVipButon = (Button) findViewById(R.id.pim_settings_vip);
		mPIMVipButon.setOnClickListener(new WeakOnClickListener<PIMSettingsView>(this) {

			@Override
			public void onClick(View view) {
				// The tag holds the current value as text. "0" flips to "1", and anything else
				// flips to "0", so a tag of "true" becomes "0".
				String val = mPIMVipButon.getTag().toString().equalsIgnoreCase("0") ? "1" : "0";
				if (PIMManager.getInstance() != null)
					PIMManager.getInstance().set("audio", val);
				// The tag and label change even when no manager exists, so the button can show a
				// value the device never received.
				mPIMVipButon.setTag(val);
				// The label reads ON for "1" or "true" in any case and OFF otherwise.
				mPIMVipButon.setText("1".equalsIgnoreCase(val) || "true".equalsIgnoreCase(val) ? R.string.pim_settings_vip_on : R.string.pim_settings_vip_off);
			}
		});

		mSignatureDisableButton = (ToggleButton) findViewById(R.id.pim_settings_signature);
		mSignatureDisableButton.setOnCheckedChangeListener(new WeakToggleButtonOnCheckedChangeListener<PIMSettingsView>(this) {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// This fires on user taps and also when show calls setChecked with a changed
				// value, which writes the manager's own value back to it.
				View().disableSignature(isChecked);
			}
		});

		mBackButton = (Button) findView(R.id.pim_settings_back_button);
		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}

		});

		mHomeButton = (Button) findView(R.id.pim_settings_home_button);
		mHomeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {				
				Service().showPreviousView(HomeView.class, PIMSettingsView.class);
			}

		});
	}

	private void disableSignature(boolean isChecked) {
		PIMManager.getInstance().setSignatureDisabled(isChecked);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * hideHome hides the home button.
	 */
	public void show(boolean hideHome) {
		mHomeButton.setVisibility(hideHome ? View.GONE : View.VISIBLE);

		// Every device control is reset to hidden before the support checks. With no manager, all
		// of them stay hidden.
		mSignatureDisableButton.setVisibility(View.GONE);
		// Stays disabled until the asynchronous read of the audio value returns.
		mPIMVipButon.setEnabled(false);
		mPIMVipButon.setVisibility(View.GONE);
		mPIMSettingsButon.setVisibility(View.GONE);
		
		if (PIMManager.getInstance() != null) {
			if (PIMManager.getInstance().supportsSignature()) {
				mSignatureDisableButton.setVisibility(View.VISIBLE);
				mSignatureDisableButton.setChecked(PIMManager.getInstance().isSignatureDisabled());
			}
			
			if (PIMManager.getInstance().supportsSettings()) {
				mPIMSettingsButon.setVisibility(View.VISIBLE);
			}
			
			if (PIMManager.getInstance().supportsVIP()) {
				mPIMVipButon.setVisibility(View.VISIBLE);
				
				PIMManager.getInstance().get("audio", new WeakObjectRunnable<PIMSettingsView, String>(this) {

					@Override
					public void run(final String argument) {
						// The value arrives through a callback, so the widgets are updated via
						// runOnUiThread. A null value gives tag "0" and the OFF label.
						mParent.get().Service().runOnUiThread(new WeakRunnable<PIMSettingsView>(mParent.get(), argument) {

							@Override
							public void run() {
								mParent.get().mPIMVipButon.setEnabled(true);
								mParent.get().mPIMVipButon.setTag(mData != null ? mData.toString() : "0");
								mParent.get().mPIMVipButon.setText("1".equalsIgnoreCase(mData != null ? mData.toString() : "") || "true".equalsIgnoreCase(mData != null ? mData.toString() : "") ? R.string.pim_settings_vip_on
										: R.string.pim_settings_vip_off);

							}
						});
					}
				});
			}
		}
	}
}
