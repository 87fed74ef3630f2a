package com.belroNex.jobs;

import android.view.View;

import com.belroNex.AppHost;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActiveBookingTest {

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

    @Test
    public void explore() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        dump("home");
        host.click("home_available_button");
        host.waitForScreen(OfferNotificationView.class, 8000);
        dump("offer");
        host.click("offer_notification_accept_button");
        host.waitForScreen(ActiveBookingView.class, 8000);
        dump("active");
        host.click("active_booking_details_eta_button");
        host.click("active_booking_details_eta_plus");
        host.click("active_booking_details_eta_plus");
        dump("eta");
        host.click("active_booking_details_eta_ok");
        host.waitFor(() -> false, 1500);
        dump("eta saved");
        for (int i = 0; i < 4; i++) {
            host.click("active_booking_details_madecontact_button");
            host.waitFor(() -> false, 2500);
            dump("step " + i);
            System.out.println("STATUS " + host.server.bookingStatus(101));
        }
        for (Object e : host.server.events("bookings")) System.out.println("EV " + e);
    }
}
