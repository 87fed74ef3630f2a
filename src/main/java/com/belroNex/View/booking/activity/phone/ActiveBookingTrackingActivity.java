/*
 * Registers a single geofence with location services and then closes itself. onCreate reads the
 * target point, request id, radius and timeout from intent extras and builds the geofence. It adds
 * the geofence to the injected list, which the transitions receiver also reads, and creates the
 * API client. The base class connects that client in onStart. When the client reports it is
 * connected, trackGeofence registers the geofence with a broadcast PendingIntent aimed at the
 * receiver class the application supplies, then calls finish. A failed or suspended connection
 * also calls finish.
 */
package com.belroNex.View.booking.activity.phone;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.belroNex.Driver.belroNexApplication;
import com.belroNex.Util.base.dependency_injection.ApplicationComponent;
import com.belroNex.Util.base.google.GoogleApiUtils;
import com.belroNex.View.base.activity.phone.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import permissions.dispatcher.NeedsPermission;

public abstract class ActiveBookingTrackingActivity extends BaseActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Initial Values
     */
    public static final double DEFAULT_COORD = 0;
    /**
     * Treated as minutes by initGeoFence: 5000 minutes becomes 5000 * 60 * 1000 = 300,000,000 ms.
     */
    public static final int DEFAULT_TIMEOUT = 5000;
    /**
     * Treated as miles by initGeoFence: 5 becomes 5 * 1600 = 8000 meters.
     */
    public static final float DEFAULT_RADIO = 5;

    /**
     * Intent Params
     */
    public static final String EXTRA_REQUEST_ID = "extra_request_id";
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    public static final String EXTRA_RADIO = "extra_radio";
    /**
     * The value stored under this key is used as a count of minutes in initGeoFence.
     */
    public static final String EXTRA_TIMEOUT_SECONDS = "extra_timeout";

    /**
     * Filled by injection inside super.onCreate, which runs before addGeoFenceToList, so the list
     * is set by the time onCreate appends to it. One geofence is appended per onCreate.
     */
    @Inject
    public List<Geofence> mGeofenceList;
    Geofence geofence;
    /**
     * Set when the geofence is registered, and returned again by getGeofenceBroadcastReceiver on
     * later calls.
     */
    PendingIntent mGeoFenceTransitionsEvent;
    /**
     * Copied from the intent by setExtraParams; initGeoFence reads these fields, so setExtraParams
     * must run first.
     */
    private String reqId;
    private Double lat, lon;
    private Float radio;
    private Integer timeout;

    @Override
    protected void injectComponent(ApplicationComponent component)
    {
        component.inject(this);
    }

    /**
     * The class passed in must be a concrete subclass, because this one is abstract. The keys
     * written here are the same keys setExtraParams reads.
     */
    public static Intent buildIntent(Context c, Class geoTrackerActivity, Double lat, Double lon,
                                     String reqId, Integer timeoutValue, Float radioValue)
    {
        Intent intent = new Intent(c, geoTrackerActivity);
        intent.putExtra(EXTRA_LATITUDE, lat);
        intent.putExtra(EXTRA_LONGITUDE, lon);
        intent.putExtra(EXTRA_REQUEST_ID, reqId);
        intent.putExtra(EXTRA_TIMEOUT_SECONDS, timeoutValue);
        intent.putExtra(EXTRA_RADIO, radioValue);
        return intent;
    }

    /**
     * Every value except the request id falls back to a default when its extra is absent, so reqId
     * alone can be null.
     */
    public void setExtraParams()
    {
        this.reqId = this.getIntent().getStringExtra(EXTRA_REQUEST_ID);
        this.lat = this.getIntent().getDoubleExtra(EXTRA_LATITUDE, DEFAULT_COORD);
        this.lon = this.getIntent().getDoubleExtra(EXTRA_LONGITUDE, DEFAULT_COORD);
        this.radio = this.getIntent().getFloatExtra(EXTRA_RADIO, DEFAULT_RADIO);
        this.timeout = this.getIntent().getIntExtra(EXTRA_TIMEOUT_SECONDS, DEFAULT_TIMEOUT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The order matters: extras are needed by initGeoFence, and the client has to exist before
        // BaseActivity.onStart tries to connect it.
        setExtraParams();
        initClient();
        this.geofence = initGeoFence();
        addGeoFenceToList(geofence);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void initClient()
    {
        // This activity is registered for both success and failure callbacks, so the connection
        // result leads to onConnected, onConnectionSuspended or onConnectionFailed.
        this.googleLocationServicesApiClient = new GoogleApiClient.Builder(this.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private Geofence initGeoFence()
    {
        // The expiration is computed in int milliseconds, so timeouts above 35,791 minutes go past
        // Integer.MAX_VALUE and wrap around.
        return new Geofence.Builder()
                .setRequestId(this.reqId)
                // radius is given in miles, converted here to meters
                .setCircularRegion(this.lat, this.lon, radio * 1600.0F)
                // timeout is given in minutes
                .setExpirationDuration(timeout * 60 * 1000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    private void addGeoFenceToList(Geofence geofence)
    {
        mGeofenceList.add(geofence);
    }

    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    private void addGeoFenceToApiClient(Geofence geofence)
    {
        // If fine location has not been granted, nothing is registered and nothing reports it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        mGeoFenceTransitionsEvent = getGeofenceBroadcastReceiver();
        // Registration runs asynchronously; a failure only shows up in the log.
        LocationServices.GeofencingApi.addGeofences(
                this.googleLocationServicesApiClient, getGeofencingRequest(geofence), mGeoFenceTransitionsEvent)
                .setResultCallback(new ResultCallback<Status>()
                {
                    @Override
                    public void onResult(Status status)
                    {
                        if (!status.isSuccess())
                        {
                            Log.e("GoogleApiClient", "Geofence registration failed: "
                                    + status.getStatusCode() + " " + status.getStatusMessage());
                        }
                    }
                });
    }

    private GeofencingRequest getGeofencingRequest(Geofence geofence)
    {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Trigger immediately if the device is already inside the Geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        // Add the Geofence
        builder.addGeofence(geofence);
        return builder.build();
    }

    /**
     * Removes the geofence from location services by request id only; mGeofenceList stays as it
     * is, and the result is ignored.
     */
    public void removeGeoFence(String reqId)
    {
        List<String> geoFenceReqIds = new ArrayList<>();
        geoFenceReqIds.add(reqId);
        LocationServices.GeofencingApi.removeGeofences(googleLocationServicesApiClient, geoFenceReqIds);
    }

    /**
     * This method stores nothing itself; addGeoFenceToApiClient saves the result in
     * mGeoFenceTransitionsEvent. With request code 0 and FLAG_UPDATE_CURRENT, every call for the
     * same receiver class gives back the same pending broadcast.
     */
    private PendingIntent getGeofenceBroadcastReceiver()
    {
        if (mGeoFenceTransitionsEvent != null)
        {
            return mGeoFenceTransitionsEvent;
        }
        final Class geoFenceTransitionsReceiverClass = ((belroNexApplication) getApplication()).getGeoFenceTransitionsReceiverClass();
        Intent intent = new Intent(this, geoFenceTransitionsReceiverClass);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    @Override
    public void onConnected(Bundle dataBundle)
    {
        // Checks Play Services availability before it attempts any registration.
        GoogleApiUtils.checkGooglePlayServices(this);
        trackGeofence();
    }

    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    private void trackGeofence()
    {
        // Goes on if either location permission is granted. addGeoFenceToApiClient needs fine
        // location, though, so with only coarse location granted the method finishes without
        // registering anything.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // The last known location is only logged; the geofence always uses the coordinates from
        // the intent.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(this.googleLocationServicesApiClient);
        if (lastLocation != null)
        {
            Log.e("GoogleApiClient", "Connected, last location: "
                    + String.valueOf(lastLocation.getLatitude())
                    + "," + String.valueOf(lastLocation.getLongitude()));
        }
        // The activity finishes straight after making the request; later transitions arrive
        // through the pending broadcast, not through this activity.
        addGeoFenceToApiClient(geofence);
        //TODO change this!
        finish();
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        Log.e("GoogleApiClient", "Connection Suspended");
        // Checks Play Services availability before the activity closes.
        GoogleApiUtils.checkGooglePlayServices(this);
        //TODO change this!
        finish();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.e("GoogleApiClient", "Connection Failed");
        GoogleApiUtils.checkGooglePlayServices(this);
        //TODO change this!
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // When PLAY_SERVICES_RESOLUTION_REQUEST returns RESULT_OK, tracking is attempted again.
            case GoogleApiUtils.PLAY_SERVICES_RESOLUTION_REQUEST:
                if (resultCode == RESULT_OK)
                {
                    trackGeofence();
                }
                break;
            default:
                // Other request codes are left to the framework's default handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
