/*
 * Handles geofence transition broadcasts. Each broadcast first injects the receiver's fields from
 * the application component. Broadcasts with errors, and transitions other than enter or exit, are
 * only logged. For each triggering geofence still in the injected list, the receiver removes it,
 * tries to turn the current GPS position into one address line, and reports the geofence's numeric
 * request id with that address through the current activity's API.
 */
package com.belroNex.View.booking.activity.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.belroNex.Driver.GPS;
import com.belroNex.Driver.belroNexApplication;
import com.belroNex.Util.base.dependency_injection.ApplicationComponent;
import com.belroNex.Util.base.interactor.ActivityInteractor;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public abstract class GeoFenceTransitionsReceiver extends BroadcastReceiver
{

    public static final String TAG = "GeoFenceIS";

    @Inject
    ActivityInteractor activityInteractor;

    /**
     * A geofence is reported only while it is present in this list; removing it stops repeat
     * reports as long as the provider returns the same list each time.
     */
    @Inject
    List<Geofence> mGeofences;


    @Override
    public void onReceive(final Context context, Intent intent)
    {
        ApplicationComponent component = ((belroNexApplication) context.getApplicationContext()).getComponent();
        // Injection runs at the start of every broadcast, so both fields are set before they are
        // read below.
        component.inject(this);
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Handling errors in Geofencing
        if (geofencingEvent.hasError())
        {
            // Handling error in geofencing, change this!
            String errorMessage = String.valueOf(geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        int geofenceState = geofencingEvent.getGeofenceTransition();

        // only track for geofence ENTER and EXIT
        if (geofenceState == Geofence.GEOFENCE_TRANSITION_ENTER
                || geofenceState == Geofence.GEOFENCE_TRANSITION_EXIT)
        {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            for (Geofence geofence : triggeringGeofences)
            {
                if (mGeofences.contains(geofence))
                {
                    mGeofences.remove(geofence);
                    // Stays empty when there is no activity, GPS is off, geocoding finds nothing,
                    // or an IOException occurs, and the report below is still sent.
                    String address = "";
                    if (activityInteractor != null && activityInteractor.getiCabbiActivity() != null )
                    {
                        GPS gps = activityInteractor.getiCabbiActivity().GPS();
                        if ( gps != null && gps.isEnabled() )
                        {
                            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                            List<Address> addresses;
                            try
                            {
                                // Asks for at most one result and takes its first address line;
                                // the lookup is synchronous and runs on the thread that calls
                                // onReceive.
                                addresses = geocoder.getFromLocation(gps.getLat(), gps.getLng(), 1);
                                if (addresses != null && addresses.size() != 0)
                                    address = addresses.get(0).getAddressLine(0);
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (activityInteractor != null && activityInteractor.getiCabbiActivity() != null)
                    {
                        // The request id must be a decimal integer string: "42" becomes 42, while
                        // a non-numeric id makes Integer.valueOf throw NumberFormatException.
                        activityInteractor.getiCabbiActivity().API().nearby(Integer.valueOf(geofence.getRequestId()), address);
                    }
                }
            }
        }
        else
        {
            // Skips any transition type other than enter or exit, such as dwell.
            Log.e(TAG, "Not tracking GeofenceTransition: " + geofenceState);
        }

    }

}
