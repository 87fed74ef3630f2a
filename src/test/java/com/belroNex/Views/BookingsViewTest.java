package com.belroNex.Views;

import static com.belroNex.jobs.BidsAndBookingsTest.pick;
import static com.belroNex.jobs.BidsAndBookingsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.belroNex.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Designating a pre-booking: the office's offer (timeout 20 s) is answered by clear=0 (take it) or
 * clear=1 (decline it); left alone it closes and nothing is designated.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingsViewTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    private void offerOfTheFirstHourBooking() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "biding_prebookings", 1);
        host.startLoggedIn();
        host.click("home_bookings_button");
        host.waitForScreen(BookingsView.class, 5000);
        host.waitFor(() -> ((ListView) host.view("bookings_hour_bookings_list")).getCount() == 3, 5000);
        tapRow(host, "bookings_hour_bookings_list", 0);
        assertNotNull(host.waitForScreen(OfferView.class, 5000));
        assertEquals("1", host.server.events("/request/200").get(0).param("confirm"));
    }

    private int myBookings() throws Exception {
        pick(host, "bookings_mybookings_button");
        // the list comes from the office
        host.waitFor(() -> ((ListView) host.view("bookings_mybookings_list")).getCount() > 0, 15000);
        return ((ListView) host.view("bookings_mybookings_list")).getCount();
    }

    @Test
    public void anUnansweredPreBookingOfferClosesAfterItsTimeoutWithoutDesignating() throws Exception {
        offerOfTheFirstHourBooking();
        shadowOf(host.activity().getLooper()).idleFor(Duration.ofSeconds(19));
        host.idle();
        assertTrue(host.visibleScreen() instanceof OfferView);

        shadowOf(host.activity().getLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(host.waitForScreen(BookingsView.class, 3000));
        host.waitFor(() -> false, 300);
        assertEquals(1, host.server.events("/request/200").size());
        assertEquals(1, myBookings());
    }

    @Test
    public void aDeclinedPreBookingOfferIsClearedAndNotDesignated() throws Exception {
        offerOfTheFirstHourBooking();
        host.click("offer_decline_button");
        assertNotNull(host.waitForScreen(BookingsView.class, 3000));
        assertTrue(host.waitFor(() -> host.server.events("/request/200").size() == 2, 5000));
        assertEquals("1", host.server.events("/request/200").get(1).param("clear"));
        assertEquals(1, myBookings());
        // an answer stops the timeout: nothing closes or is sent when it would have run out
        shadowOf(host.activity().getLooper()).idleFor(Duration.ofSeconds(21));
        host.waitFor(() -> false, 300);
        assertTrue(host.visibleScreen() instanceof BookingsView);
        assertEquals(2, host.server.events("/request/200").size());
    }
}
