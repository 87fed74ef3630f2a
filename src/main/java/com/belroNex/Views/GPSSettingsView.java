/*
 * Shows a live GPS diagnostics screen with fix status, satellites in use and in view, speed,
 * accuracy and the time of the fix. show() registers this view as a GPS listener and, when no
 * request is active, calls setUpdateInterval(0, 0); back() restores setUpdateInterval(1000, 10)
 * under the same condition and unregisters, and onDestroy also unregisters. Raw-location and
 * availability callbacks go through updateUI, which posts setUI to the UI thread in a weak
 * runnable, while show() calls setUI directly with the last raw location. The speed unit is chosen
 * once during initialization from the client distance-unit setting.
 */
package com.belroNex.Views;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.GPSStatus;
import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GPSSettingsView extends belroNexBaseView implements IGPSRunnable
{
	private TextView mGPSStatus;
	private TextView mSatellites;
	private TextView mSpeed;
	private TextView mAccuracy;
	private TextView mTime;

	private Button   mBackButton;
	private Button   mHomeButton;
	private Button   mClearButton;

	/**
	 * True when the configured distance unit is "KM", ignoring case; false selects miles for the
	 * speed readout.
	 */
	private boolean  mSpeedUnitType;
	private String   mSpeedUnit;
	
	/**
	 * Formats only the time of day of a fix, so a fix from another day shows no date.
	 */
	SimpleDateFormat mDT = new SimpleDateFormat("HH:mm:ss");
	
	
	public GPSSettingsView(Context context, belroNexActivity activity)
	{
		super(context, activity);
	}
	
	@Override
	public void onInitialize()
	{
		setContentView(R.layout.gps_settings);

		mBackButton = (Button)findView(R.id.gps_settings_back_button);
		mBackButton.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v) {
			onBackPressed();
		}});
		mHomeButton = (Button)findView(R.id.gps_settings_home_button);
		mHomeButton.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v) {
			Service().showPreviousView(HomeView.class, GPSSettingsView.class);
		}});
		
		mGPSStatus    = (TextView) findViewById(R.id.gps_settings_status);
		mSatellites   = (TextView) findViewById(R.id.gps_settings_satellites);
		mSpeed        = (TextView) findViewById(R.id.gps_settings_speed);
		mAccuracy     = (TextView) findViewById(R.id.gps_settings_accuracy);
		mTime         = (TextView) findViewById(R.id.gps_settings_time);
		
		mClearButton = (Button)findView(R.id.gps_settings_clear);
		// The clear button is shown only when pushed config enables device disconnect, and its
		// click calls rest() on the GPS service.
		mClearButton.setVisibility(PushedConfig.getInstance().getDevicesDisconnectEnabled() ? View.VISIBLE : View.GONE);
		mClearButton.setOnClickListener(new WeakOnClickListener<GPSSettingsView>(this){@Override public void onClick(View v) {
			if(Service() != null) 
				Service().GPS().rest();
		}});
		initSpeedUnit();
	}
	private void initSpeedUnit()
	{
		// Any unit string other than KM falls back to miles.
		mSpeedUnitType = ClientConfig.getInstance().getDistanceUnits().equalsIgnoreCase("KM");
		mSpeedUnit = mSpeedUnitType ? 
					Service().getString(R.string.speed_unit_km) : 
					Service().getString(R.string.speed_unit_miles);
	}
	@Override 
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	public void show(boolean homeLess)
	{
		if(Service().GPS() != null)
		{
			// The update interval is changed only while no request is active, so an active request
			// keeps its own interval; back() repeats this check when it restores the interval.
			if(Service().getActiveRequest() == null)
				Service().GPS().setUpdateInterval(0, 0);
			Service().GPS().addActionListener(this);
		}
		mHomeButton.setVisibility(homeLess ? View.GONE : View.VISIBLE);
		// Fills the fields at once from the last raw fix, or with the N/A texts when there is no
		// GPS service, instead of waiting for the next callback.
		setUI(Service().GPS() != null ? Service().GPS().getLastRawLocation() : null);
	}
	/**
	 * Returns a string resource id. A missing GPS service reads the same as NOTAVAILABLE, and any
	 * status other than these two reads as available.
	 */
	private int getStatus()
	{
		if(Service().GPS() == null || Service().GPS().getStatus() == GPSStatus.NOTAVAILABLE)
			return R.string.gps_settings_state_not_available;
		
		if(Service().GPS().getStatus() == GPSStatus.AVAILABLE_NO_SATELITES)
			return R.string.gps_settings_state_available_no_satellites;
		
		return R.string.gps_settings_state_available;
	}
	/**
	 * Processed locations are ignored; this screen follows raw fixes through rawLocationChanged.
	 */
	@Override
	public void locationChanged(Location location)
	{
	}
	private void updateUI(Location location)
	{
		if(Service() == null) return;
		
		// Callbacks may arrive off the UI thread, so the location travels as the weak runnable's
		// data and is applied on the UI thread.
		Service().runOnUiThread(new WeakRunnable<GPSSettingsView>(this, location){
			@Override public void run() {
				mParent.get().setUI((Location)mData);
			}
		});
	}
	private void setUI(Location location)
	{
		if(location != null)
		{
			if(location.hasAccuracy())
				mAccuracy.setText(String.format("%.0f m", location.getAccuracy()));
			else
				mAccuracy.setText(R.string.gps_settings_accuracy_na);
			if(location.hasSpeed())
			{
				// For example, 10 m/s gives 36 km/h; for miles, 36 × 0.621371 ≈ 22.4, which %.0f
				// shows as "22".
				double speed = location.getSpeed() *3.6; // m/s to km/h
				if(!mSpeedUnitType)
					speed *=0.621371; //to mile
				mSpeed.setText(String.format("%.0f %s", speed, mSpeedUnit));
			}
				
			else
				mSpeed.setText(R.string.gps_settings_speed_na);
			
			// Satellite counts come from the GPS service, not from the Location, and are shown as
			// in use/in view, for example "7/11".
			mSatellites.setText(String.format("%d/%d", Service().GPS().getSatellitesInUse(), Service().GPS().getSatellitesInView()));
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(location.getTime());
			mTime.setText(mDT.format(calendar.getTime()));
		}
		else
		{
			mAccuracy.setText(R.string.gps_settings_accuracy_na);
			mSpeed.setText(R.string.gps_settings_speed_na);
			mSatellites.setText(R.string.gps_settings_satellites_na);
			mTime.setText(R.string.gps_settings_time_na);
		}
			
		// The status line is refreshed even when there is no location.
		mGPSStatus.setText(getStatus());
	}
	/**
	 * Availability changes reuse the last raw fix so that the status text updates.
	 */
	@Override
	public void onAvailable()
	{
		updateUI(Service().GPS().getLastRawLocation());
	}
	@Override
	public void onUnavailable()
	{
		updateUI(Service().GPS().getLastRawLocation());
	}
	@Override
	public void rawLocationChanged(Location location)
	{
		updateUI(location);
	}
	@Override
	public void onDestroy()
	{
		if(Service().GPS() != null)
			Service().GPS().removeActionListner(this);
		super.onDestroy();
	}
	@Override
	public void back()
	{
		super.back();
		if(Service().GPS() != null){
			// Restores the interval only when no request is active, matching show(); the listener
			// is removed either way.
			if(Service().getActiveRequest() == null)
				Service().GPS().setUpdateInterval(1000, 10);
			Service().GPS().removeActionListner(this);
		}
	}
}
