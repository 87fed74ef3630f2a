package com.belroNex.jobs;

import android.view.View;
import android.widget.ListView;

import com.belroNex.AppHost;
import com.belroNex.Views.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BidsAndBookingsTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        ProcessEnd.after(host);
    }

    private void dump(String step) {
        View screen = host.visibleScreen();
        System.out.println("== " + step + ": " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        if (screen != null) for (String t : AppHost.texts(screen)) System.out.println("   " + t.replace('\n', ' '));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) System.out.println("   DIALOG " + AppHost.texts(d.getWindow().getDecorView()));
    }

    private void tapRow(String list, int pos) {
        ListView l = (ListView) host.view(list);
        System.out.println("ROWS " + list + " " + l.getAdapter().getCount());
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
        host.idle();
    }

    @Test
    public void exploreBids() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "biding_style", 1);
        host.server.withdrawOffer(55);
        host.server.withdrawOffer(56);
        int bid = host.server.addBid(7, 100, 1);
        host.startLoggedIn();
        host.click("home_available_button");
        host.waitFor(() -> false, 3000);
        dump("online");
        host.click("home_bids_button");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(20));
        host.waitFor(() -> false, 2000);
        dump("bids");
        tapRow("offers_list", 0);
        host.waitFor(() -> false, 2000);
        dump("bid offer");
        host.click("offer_accept_button");
        host.waitFor(() -> false, 4000);
        dump("after accept");
        System.out.println("EVENTS " + host.server.events("offers"));
        System.out.println("EVENTS " + host.server.events("bids"));
    }

    @Test
    public void exploreDesignate() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "biding_prebookings", 1);
        host.server.setValue("config", "unbiding_prebookings", 1);
        host.server.setValue("client_config", "allow_sendnow_designated", 1);
        host.startLoggedIn();
        host.click("home_bookings_button");
        host.waitFor(() -> false, 1500);
        tapRow("bookings_hour_bookings_list", 0);
        host.waitFor(() -> false, 1500);
        dump("designate offer");
        host.click("offer_accept_button");
        host.waitFor(() -> false, 1500);
        dump("after accept");
        host.view("bookings_mybookings_button").performClick();
        host.waitFor(() -> false, 1500);
        dump("mine");
        tapRow("bookings_mybookings_list", 0);
        host.waitFor(() -> false, 1000);
        dump("booking");
        host.click("booking_unbid_button");
        host.waitFor(() -> false, 1500);
        dump("after unbid");
        tapRow("bookings_mybookings_list", 0);
        host.waitFor(() -> false, 1000);
        host.click("booking_send_now_button");
        host.waitFor(() -> false, 1500);
        dump("after send now");
        System.out.println("EVENTS " + host.server.events("request"));
        System.out.println("OFFERS " + host.server.offers());
    }
}
