package com.belroNex.jobs;

import com.belroNex.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    private void dump(String step) {
        android.view.View s = host.visibleScreen();
        System.out.println("== " + step + ": " + (s == null ? null : s.getClass().getSimpleName()));
        for (String t : AppHost.texts(host.activity().getWindow().getDecorView())) System.out.println("   " + t.replace('\n', ' '));
    }

    private void step(String id, long ms, String label) throws Exception {
        host.click(id);
        host.waitFor(() -> false, ms);
        dump(label);
    }

    @Test
    public void explore() throws Exception {
        host = new AppHost(0);
        host.server.setBookingValue(101, "payment_type", "CASH");
        host.server.setBookingValue(101, "config.require_signature", 0);
        host.startLoggedIn();
        host.click("home_available_button");
        host.waitForScreen(com.belroNex.Views.OfferNotificationView.class, 8000);
        dump("offer");
        host.click("offer_notification_accept_button");
        host.waitForScreen(com.belroNex.Views.ActiveBookingView.class, 8000);
        host.waitFor(() -> false, 1000);
        dump("active");
        step("active_booking_details_madecontact_button", 4000, "arrived");
        step("active_booking_details_madecontact_button", 4000, "pob");
        step("active_booking_details_madecontact_button", 4000, "finish");
        step("active_booking_details_madecontact_button", 4000, "complete");
        host.type("active_booking_payment_fare", "12.50");
        step("active_booking_payment_next", 3000, "next");
        step("active_booking_total_creditcard", 3000, "pay");
        for (Object e : host.server.events()) System.out.println("  EV " + e);
    }
}
