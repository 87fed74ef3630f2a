package com.belroNex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.belroNex.AppHost;
import com.belroNex.Net.ConnectionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZonesExploreTest {
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) { ZonesTest.end(host); host.server.stop(); }
    }

    private void dump(String step) {
        View screen = host.visibleScreen();
        System.out.println("XX == " + step + ": " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        for (String t : AppHost.texts(host.activity().getWindow().getDecorView())) System.out.println("XX    " + t.replace('\n', ' '));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println("XX   DIALOG showing=" + d.isShowing() + " " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        Object cm = ReflectionHelpers.getStaticField(ConnectionManager.class, "mInstance");
        System.out.println("XX cm " + cm + " stopped " + ReflectionHelpers.getStaticField(ConnectionManager.class, "mStopped")
            + (cm == null ? "" : " exec " + ReflectionHelpers.getField(cm, "mExecutorService") + " ctx " + ReflectionHelpers.getField(cm, "mContext") + " http " + ReflectionHelpers.getField(cm, "mHttpClient")));
    }

    private void fix(double lat, double lng, float accuracy) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) host.application.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void a() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        host.click("home_available_button");
        host.waitFor(() -> host.server.driverStatus(7) == 1, 5000);
        fix(53.4774, -2.2290, 10);
        host.waitFor(() -> host.server.events("zones/join").size() == 1, 5000);
        System.out.println("XX raw1 " + host.activity().GPS().getLastRawLocation());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        fix(53.4000, -2.2000, 10);
        host.waitFor(() -> host.server.events("zones/join").size() == 2, 3000);
        System.out.println("XX raw2 " + host.activity().GPS().getLastRawLocation());
        dump("a");
        for (dispatch.DispatchServer.Event e : host.server.events()) System.out.println("XX ev " + e);
    }

    @Test
    public void b() throws Exception {
        host = new AppHost(0);
        host.start();
        dump("b start");
        host.setUpCompany("1001", "fleet2024");
        host.waitFor(() -> false, 2000);
        dump("b setup");
        for (dispatch.DispatchServer.Event e : host.server.events()) System.out.println("XX ev " + e);
    }
}
