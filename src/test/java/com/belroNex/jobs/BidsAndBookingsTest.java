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
    public void tearDown() {
        if (host != null) host.stop();
    }

    private void dump(String step) {
        View screen = host.visibleScreen();
        System.out.println("== " + step + ": " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        if (screen != null) for (String t : AppHost.texts(screen)) System.out.println("   " + t.replace('\n', ' '));
    }

    private void check(String id) {
        host.view(id).performClick();
        host.idle();
    }

    private void tapRow(String list, int pos) {
        ListView l = (ListView) host.view(list);
        System.out.println("ROWS " + list + " " + l.getAdapter().getCount());
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
        host.idle();
    }

    @Test
    public void explore() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        host.click("home_bookings_button");
        host.waitForScreen(BookingsView.class, 5000);
        host.waitFor(() -> false, 1500);
        dump("bookings hour");
        check("bookings_morning_button");
        host.waitFor(() -> false, 1500);
        dump("bookings morning");
        check("bookings_mybookings_button");
        host.waitFor(() -> false, 1500);
        dump("bookings my");
        tapRow("bookings_mybookings_list", 0);
        host.waitForScreen(BookingView.class, 3000);
        dump("booking");
        host.click("booking_back_button");
        host.waitForScreen(BookingsView.class, 3000);
        host.click("bookings_mybookings_previous_button");
        host.waitForScreen(BookingArchivesView.class, 3000);
        host.waitFor(() -> false, 1500);
        dump("archives");
        tapRow("bookingarchives_list", 0);
        host.waitForScreen(BookingArchiveView.class, 3000);
        host.waitFor(() -> false, 500);
        dump("archive");
        host.click("bookingarchive_home_button");
        host.waitForScreen(HomeView.class, 3000);
        dump("home");
        host.click("home_bids_button");
        host.waitFor(() -> false, 1500);
        dump("bids");
        System.out.println("EVENTS " + host.server.events("request"));
        System.out.println("EVENTS " + host.server.events("archives"));
        System.out.println("EVENTS " + host.server.events("offers"));
    }
}
