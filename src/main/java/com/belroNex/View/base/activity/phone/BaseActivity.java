/*
 * Gives every phone activity its dependencies and ties a shared location-services client to the
 * activity lifecycle. onCreate takes the application's component and passes it to the subclass's
 * injectComponent. onStart connects the client only if it exists and is neither connected nor
 * connecting. onStop disconnects it. A subclass must assign googleLocationServicesApiClient before
 * onStart runs, or only an error is logged.
 */
package com.belroNex.View.base.activity.phone;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.belroNex.Driver.belroNexApplication;
import com.belroNex.Util.base.dependency_injection.ApplicationComponent;

public abstract class BaseActivity extends FragmentActivity
{

	public static final String TAG = "BaseActivity";

	public GoogleApiClient googleLocationServicesApiClient;

	/**
	 * Each subclass must inject itself here; this runs during onCreate, so fields it sets are
	 * ready for the subclass's own onCreate code after super.onCreate.
	 */
	protected abstract void injectComponent(ApplicationComponent component);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
   	 	// The application object must be an belroNexApplication, or this cast throws
   	 	// ClassCastException.
   	 	final ApplicationComponent component = ((belroNexApplication) this.getApplication()).getComponent();
		injectComponent(component);

	}

	@Override
	protected void onStart()
	{
		if (googleLocationServicesApiClient != null &&
				(!googleLocationServicesApiClient.isConnected() &&
				!googleLocationServicesApiClient.isConnecting()))
		{
			googleLocationServicesApiClient.connect();
		}
		else if (googleLocationServicesApiClient == null)
		{
			Log.e(TAG, "googleLocationServicesApiClient not connected");
		}
		// Connection is started before the framework's onStart, so connection callbacks may arrive
		// once the activity is started.
		super.onStart();
	}
	@Override
	protected void onStop()
	{
		if (googleLocationServicesApiClient != null)
		{
			googleLocationServicesApiClient.disconnect();
		}
		super.onStop();
	}

}
