package com.belroNex.jobs;

import android.view.View;

import com.belroNex.AppHost;
import com.belroNex.Views.OfflineView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreetHailTest {

    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    private void dump(String step) {
        View screen = host.visibleScreen();
        System.out.println("== " + step + ": " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        for (String t : AppHost.texts(host.activity().getWindow().getDecorView())) System.out.println("   " + t.replace('\n', ' '));
    }

    private void step(String id, long ms) throws Exception {
        host.click(id);
        host.waitFor(() -> false, ms);
        dump(id);
    }

    @Test
    public void explore() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        step("home_unavailable_button", 1000);
        step("offline_hired", 2500);
        for (int i = 0; i < 4; i++) {
            String id = host.visibleScreen() instanceof com.belroNex.Views.ActiveBookingMeterView ? "active_booking_meter_madecontact_button" : "active_booking_details_madecontact_button";
            step(id, 2500);
        }
        for (Object e : host.server.events("booking")) System.out.println("EV " + e);
    }
}
