/*
 * Creates a fixed-fare street job from a price the driver types in. The create button first checks
 * the field with hasErrors. If pushed config requires a street-job destination, the destination
 * picker is shown and the chosen zone id is passed on; otherwise zone 0 is used.
 * createStreetJobInternal sends the job through the API with a weak response runnable: on success
 * home() runs the callback given to show() and returns to the contact base view, and on failure
 * the error is shown. show() should be called before each display to set the callback and reset
 * the field.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Area;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.mMath;
import com.belroNex.View.Data.DestionationUpdate;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.Widgets.WeakOnClickListener;

import java.text.DecimalFormat;

public class HiredFixedFareView extends belroNexBaseView
{
	private Button			mCreateButton;
	private PriceEditText	mFixedFareEditText;
	private Button			mBackButton;
	private Button			mHomeButton;
	private Runnable        mCallback;

	public HiredFixedFareView(Context context, belroNexActivity activity)
	{
		super(context, activity);
	}
	@Override
	protected void onInitialize()
	{
		setContentView(R.layout.hired_fixed_fare);
		mFixedFareEditText = (PriceEditText) findView(R.id.hired_fixed_fare_value);
		mCreateButton = (Button) findView(R.id.hired_fixed_fare_create_button);
		mCreateButton.setOnClickListener(new WeakOnClickListener<HiredFixedFareView>(this)
		{
			@Override
			public void onClick(View v)
			{
				View().createStreetJob();
			}
		});
		mBackButton = (Button) findView(R.id.hired_fixed_fare_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<HiredFixedFareView>(this)
		{
			@Override
			public void onClick(View v)
			{
				View().onBackPressed();
			}
		});
		mHomeButton = (Button) findView(R.id.hired_fixed_fare_home_button);
		mHomeButton.setOnClickListener(new WeakOnClickListener<HiredFixedFareView>(this)
		{
			@Override
			public void onClick(View v)
			{
				View().home();
			}
		});
	}
	@Override
	public void onBackPressed()
	{
		hideKeybord();
		super.onBackPressed();
	}

	private void createStreetJob()
	{
		if(!hasErrors())
		{
			boolean requireZone = Service().PushedConfig().getRequireStreetJobDestination();
			// With this setting the job is sent only from the picker's callback, after a
			// destination is chosen.
			if(requireZone)
			{
				if(Service() != null)
					Service().showDestionationUpdateView(false, new DestionationUpdate<HiredFixedFareView>(this){
						@Override
						public void run(Zone zone, Area area, int eta)
						{
							// A null zone from the picker means no zone and is sent as id 0.
							mParent.get().createStreetJobInternal(zone != null ? zone.getID() : 0);
						}
					},                                                                                  
					null,
					2,
					true);
			}
			else
				createStreetJobInternal(0);
		}
	}
	private void createStreetJobInternal(int zoneID)
	{
		String v = mFixedFareEditText.getText().toString().trim();
		// Empty text gives a gross of 0.
		int gross = (v == null || v.length() == 0) ? 0 : mMath.toInt(v);
		// Only the zone and gross are set here; the two positions HiredSharedView uses for
		// segments and passengers are 0.
		Service().API().streetJob(
				false,
				zoneID,
				gross,
				0,
				0,
				false,
				R.string.loader_default_title, 
				new WeakResponseRunnable<Driver, HiredFixedFareView>(this)
				{
					@Override
					public void run(APIResponse<Driver> response)
					{
						// A null response also goes to showError.
						if(response != null && response.succeded())
						{
							mParent.get().home();
						}
						else
						{
							mParent.get().Service().showError(response);
						}
					}
				});
	}
	private boolean hasErrors()
	{
		boolean ret = false;
		clearError();
		
		String v = mFixedFareEditText.getText().toString().trim();
		
		try
		{
			// Parses with the default locale's number format, so the decimal separator follows the
			// device locale. Empty or unparseable text throws and is reported as a value error.
			DecimalFormat pf = (DecimalFormat) DecimalFormat.getInstance();
			Number num = pf.parse(v);
			final double val = num.doubleValue();
			double max = ClientConfig.getInstance().getStreetJobFixedFare();
			// For example, with a configured maximum of 50, entering 60 fails with a message that
			// shows the currency symbol and the limit.
			if(val > max)
			{
				ret = true;
				mFixedFareEditText.setError(String.format(Service().getString(R.string.hired_fixed_fare_value_max_error), ClientConfig.getInstance().getCurrencySymbol(), ClientConfig.getInstance().getStreetJobFixedFare()));
			}
			// Zero or negative amounts are rejected.
			if(num.doubleValue() <= 0)
			{
				ret = true;
				mFixedFareEditText.setError(Service().getString(R.string.hired_fixed_fare_value_error));
			}
		}
		catch (Exception e)
		{
			ret = true;
			mFixedFareEditText.setError(Service().getString(R.string.hired_fixed_fare_value_error));
		}

		return ret;
	}

	private void clearError()
	{
		mFixedFareEditText.setError(null);
	}

	private void home()
	{
		hideKeybord();
		// The callback runs before navigating back.
		if(mCallback != null)
			mCallback.run();
		Service().showPreviousView(ContactBaseView.class, HiredFixedFareView.class);
	}

	private void hideKeybord()
	{
		Service().hideKeybord(mFixedFareEditText);
	}

	/**
	 * Stores the callback for home() and clears the previous value and error message.
	 */
	public void show(Runnable callback)
	{
		mCallback = callback;
		clear();
	}
	private void clear()
	{
		clearError();
		mFixedFareEditText.setText("");
	}
}
