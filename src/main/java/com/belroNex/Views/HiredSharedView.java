/*
 * Creates a shared street job from a segment count and a passenger count. Each count is edited
 * through a text field or plus/minus buttons, and the buttons keep it within 2 to 6.
 * incrementSegments raises passengers to at least the segment count, and hasErrors checks the
 * ranges and that passengers ≥ segments again before createStreetJob sends the job. The create
 * button is disabled while the request is pending and enabled again in the response, which goes
 * home on success or shows the error. show() sets the callback that home() runs and resets both
 * fields to 2.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;

public class HiredSharedView extends belroNexBaseView
{
	private Runnable             mCallback;
	private EditText             mSegmentsEditText;
	private EditText             mPassengersEditText;
	private ImageButton          mMinusSegmentsButton;
	private ImageButton          mPlusSegmentsButton;
	private ImageButton          mMinusPassengersButton;
	private ImageButton          mPlusPassengersButton;
	private Button               mCreateButton;
	private Button               mBackButton;
	private Button			     mHomeButton;

	public HiredSharedView(Context context, belroNexActivity activity)
	{
		super(context, activity);
	}
	@Override
	protected void onInitialize()
	{
		setContentView(R.layout.hired_shared);
		
		mSegmentsEditText = (EditText)findView(R.id.hired_shared_segments_edit);
		mMinusSegmentsButton = (ImageButton)findView(R.id.hired_shared_segments_minus);
		mMinusSegmentsButton.setOnClickListener(new WeakOnClickListener<HiredSharedView>(this){ @Override public void onClick(View v) {
			mView.get().incrementSegments(-1);
		}});
		mPlusSegmentsButton = (ImageButton)findView(R.id.hired_shared_segments_plus);
		mPlusSegmentsButton.setOnClickListener(new WeakOnClickListener<HiredSharedView>(this){ @Override public void onClick(View v) {
			mView.get().incrementSegments(1);
		}});

		mPassengersEditText = (EditText)findView(R.id.hired_shared_passengers_edit);
		mMinusPassengersButton = (ImageButton)findView(R.id.hired_shared_passengers_minus);
		mMinusPassengersButton.setOnClickListener(new WeakOnClickListener<HiredSharedView>(this){ @Override public void onClick(View v) {
			mView.get().incrementPassengers(-1);
		}});
		mPlusPassengersButton = (ImageButton)findView(R.id.hired_shared_passengers_plus);
		mPlusPassengersButton.setOnClickListener(new WeakOnClickListener<HiredSharedView>(this){ @Override public void onClick(View v) {
			mView.get().incrementPassengers(1);
		}});
		mCreateButton = (Button)findView(R.id.hired_shared_create_button);
		mCreateButton.setOnClickListener(new WeakOnClickListener<HiredSharedView>(this){ @Override public void onClick(View v) {
			View().createStreetJob();
		}});
		mBackButton = (Button)findView(R.id.hired_shared_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<HiredSharedView>(this){ @Override public void onClick(View v) {
			View().onBackPressed();
		}});
		mHomeButton = (Button)findView(R.id.hired_shared_home_button);
		mHomeButton.setOnClickListener(new WeakOnClickListener<HiredSharedView>(this){ @Override public void onClick(View v) {
			View().home();
		}});
	}
	
	private void incrementPassengers(int v)
	{
		int val = getPassengers() + v;
		// Going past 6 ignores the click and keeps the value; going below 2 clamps to 2. For
		// example, minus from 2 gives 1, which becomes 2.
		if(val > 6) return;
		if(val < 2) val = 2;
		mPassengersEditText.setText(Integer.toString(val));
	}
	private int getPassengers()
	{
		// Empty or non-numeric text reads as 2, the minimum. Typed numbers outside the range are
		// returned unchanged and left for hasErrors to catch.
		int ret = 2;
		String s = mPassengersEditText.getText().toString().trim();
		try
		{
			ret = Integer.parseInt(s);
		}
		catch (Exception e)
		{
		}
		return ret;
	}
	private void incrementSegments(int v)
	{
		int val = getSegments() + v;
		if(val > 6) return;
		if(val < 2) val = 2;
		// Keeps passengers ≥ segments: moving segments from 3 to 4 with 3 passengers also sets
		// passengers to 4.
		if(getPassengers() < val)
			mPassengersEditText.setText(Integer.toString(val));
		mSegmentsEditText.setText(Integer.toString(val));
	}
	private int getSegments()
	{
		// Same fallback to 2 as getPassengers for empty or non-numeric text.
		int ret = 2;
		
		String s = mSegmentsEditText.getText().toString().trim();
		try
		{
			ret = Integer.parseInt(s);
		}
		catch (Exception e)
		{
		}
		return ret;
	}
	@Override
	public void onBackPressed()
	{
		hideKeybord();
		super.onBackPressed();
	}
	private void createStreetJob()
	{
		hideKeybord();
		if(!hasErrors())
		{
			// Disabled before the request so the button can't be tapped again while the request is
			// pending. The response callback enables it again whatever the outcome.
			enable(false);
			int segments = getSegments();
			int passengers = getPassengers();
			// Zone and gross are 0; only segments and passengers are sent.
			Service().API().streetJob(
			false,
			0,
			0,
			segments,
			passengers,
			false,
			R.string.loader_default_title, 
			new WeakResponseRunnable<Driver, HiredSharedView>(this)
			{
				@Override
				public void run(APIResponse<Driver> response)
				{
					if(response != null && response.succeded())
					{
						mParent.get().home();
					}
					else
					{
						mParent.get().Service().showError(response);
					}
					mParent.get().enable(true);
				}
			});
		}
	}
	private void enable(final boolean enabled)
	{
		// Posted to the UI thread because enable is also called from the API response callback.
		Service().runOnUiThread(new WeakRunnable<HiredSharedView>(this){
			@Override
			public void run()
			{
				mParent.get().mCreateButton.setEnabled(enabled);
			}
			
		});
	}
	private boolean hasErrors()
	{
		boolean ret = false;
		clearError();
		
		int segments = getSegments();
		if(segments < 2)
		{
			mSegmentsEditText.setError(Service().getString(R.string.hired_shared_segments_min_error));
			ret = true;
		}
		// Each failing check replaces the field's earlier error text, so the last failing check's
		// message is the one shown.
		if(segments > 6)
		{
			mSegmentsEditText.setError(Service().getString(R.string.hired_shared_segments_max_error));
			ret = true;
		}
		int passengers = getPassengers();
		if(passengers < 2)
		{
			mPassengersEditText.setError(Service().getString(R.string.hired_shared_passengers_min_error));
			ret = true;
		}
		if(passengers > 6)
		{
			mPassengersEditText.setError(Service().getString(R.string.hired_shared_passengers_max_error));
			ret = true;
		}
		// For example, 3 segments with 2 passengers flags both fields.
		if(passengers < segments)
		{
			mPassengersEditText.setError(Service().getString(R.string.hired_shared_passengers_segments_error));
			mSegmentsEditText.setError(Service().getString(R.string.hired_shared_segments_passenger_error));
			ret = true;
		}
		
		return ret;
	}
	private void clearError()
	{
		mSegmentsEditText.setError(null);
		mPassengersEditText.setError(null);
	}

	private void home()
	{
		hideKeybord();
		if(mCallback != null)
			mCallback.run();
		Service().showPreviousView(ContactBaseView.class, HiredSharedView.class);
	}
	private void hideKeybord()
	{
		// Either field may hold focus, so the keyboard is hidden for each.
		Service().hideKeybord(mSegmentsEditText);
		Service().hideKeybord(mPassengersEditText);
	}
	public void show(Runnable callback)
	{
		mCallback = callback;
		clear();
	}
	private void clear()
	{
		clearError();
		
		// Both counts are reset to the minimum of 2.
		mSegmentsEditText.setText(Integer.toString(2));
		mPassengersEditText.setText(Integer.toString(2));
	}
}
