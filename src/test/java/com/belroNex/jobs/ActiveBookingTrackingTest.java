package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.belroNex.AppHost;
import com.belroNex.DriverMC.ActiveBookingTrackingActivityImpl;
import com.belroNex.DriverMC.GeoFenceTransitionsReceiverImpl;
import com.belroNex.View.booking.activity.phone.ActiveBookingTrackingActivity;
import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;

/**
 * J8: with a nearby radius set by the company, the active booking opens the tracking activity,
 * which registers a geofence round the pickup; a transition into it reports `nearby` to the
 * office. Google Play services cannot be reached on this host, so the transition is delivered as
 * the broadcast Play services would send to the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveBookingTrackingTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    @Test
    public void enteringThePickupGeofenceTellsTheOfficeTheDriverIsNearby() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "driver_nearby", 0.2);
        ActiveBookingTest.accepted(host);

        Intent tracking = null;
        for (Intent i; (i = shadowOf(host.application).getNextStartedActivity()) != null;)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ActiveBookingTrackingActivityImpl.class.getName()))
                tracking = i;
        assertNotNull("the tracking activity is started", tracking);
        assertEquals("101", tracking.getStringExtra(ActiveBookingTrackingActivity.EXTRA_REQUEST_ID));

        ActiveBookingTrackingActivity activity = Robolectric.buildActivity(ActiveBookingTrackingActivityImpl.class, tracking).setup().get();
        host.idle();
        Geofence fence = activity.mGeofenceList.get(activity.mGeofenceList.size() - 1);
        assertEquals("101", fence.getRequestId());
        // 0.2 miles round the pickup (53.4770, -2.2300), as 1600 m to the mile
        String shape = fence.toString();
        assertTrue(shape, shape.contains("53.477000, -2.230000 320m"));

        host.application.sendBroadcast(transition(fence));
        host.idle();
        assertTrue(host.waitFor(() -> nearby().size() == 1, 5000));
        assertTrue(host.server.booking(101).has("nearby_date"));

        // each fence is reported once
        host.application.sendBroadcast(transition(fence));
        host.waitFor(() -> false, 500);
        assertEquals(1, nearby().size());
    }

    private List<DispatchServer.Event> nearby() {
        return host.server.events("/drivers/nearby/7/101");
    }

    /** The broadcast Play services sends for a fence entered: the transition and the fences, each parcelled. */
    private Intent transition(Geofence fence) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<byte[]>();
        fences.add(parcel.marshall());
        parcel.recycle();
        Intent intent = new Intent(host.application, GeoFenceTransitionsReceiverImpl.class);
        intent.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        return intent;
    }
}
