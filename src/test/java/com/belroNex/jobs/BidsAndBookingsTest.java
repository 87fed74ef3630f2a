package com.belroNex.jobs;

import static com.belroNex.jobs.JobOffersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.BookingArchiveView;
import com.belroNex.Views.BookingArchivesView;
import com.belroNex.Views.BookingView;
import com.belroNex.Views.BookingsView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferView;
import com.belroNex.Views.OffersOldView;
import com.belroNex.Views.OffersView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import dispatch.DispatchServer;

/** J7: bids (OffersView, OffersOldView), pre-bookings (BookingsView, BookingView) and the booking archive. */
@RunWith(RobolectricTestRunner.class)
public class BidsAndBookingsTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    /** Taps a row of a list on the screen, as a finger does. */
    public static void tapRow(AppHost host, String list, int position) {
        ListView l = (ListView) host.view(list);
        l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
        host.idle();
    }

    /** Picks one of a screen's filter buttons. */
    public static void pick(AppHost host, String button) {
        host.view(button).performClick();
        host.idle();
    }

    /** Ann, online, with no job offers but one job open to her bid in City Centre (booking 100). */
    private int onlineWithABid() throws Exception {
        host.server.withdrawOffer(55);
        host.server.withdrawOffer(56);
        int bid = host.server.addBid(7, 100, 1);
        host.startLoggedIn();
        host.click("home_available_button");
        // Bids opens read-only until the app itself has Ann online
        assertTrue(host.waitFor(() -> host.activity().isOnline(), 15000));
        return bid;
    }

    private void takeTheBid(int bid) throws Exception {
        OfferView offer = host.waitForScreen(OfferView.class, 5000);
        assertTrue(host.waitFor(() -> text(offer).contains("12 King Street, City Centre to Piccadilly Station CASH"), 5000));
        host.click("offer_accept_button");
        assertNotNull(host.waitForScreen(ActiveBookingView.class, 10000));
        List<DispatchServer.Event> answer = host.server.events("/offers/" + bid);
        assertEquals("ACCEPTED", answer.get(0).param("response"));
        assertEquals("1", answer.get(0).param("zone_id"));
        assertEquals(7, host.server.bookingDriver(100));
    }

    @Test
    public void aBidTakenFromTheZonesListIsAssigned() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "biding_style", 1);
        int bid = onlineWithABid();
        host.click("home_bids_button");
        OffersView bids = host.waitForScreen(OffersView.class, 5000);
        // its first load is posted 10 ms ahead on the view's own looper
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        assertTrue(host.waitFor(() -> text(bids).contains("City Centre | 1 | Piccadilly | N/A"), 5000));

        tapRow(host, "offers_list", 0);
        takeTheBid(bid);
        assertEquals("1", host.server.events("/drivers/7/offers").get(0).param("zone_id"));
    }

    @Test
    public void aBidTakenFromTheOffersListIsAssigned() throws Exception {
        host = new AppHost(0);
        int bid = onlineWithABid();
        host.click("home_bids_button");
        OffersOldView bids = host.waitForScreen(OffersOldView.class, 5000);
        assertTrue(host.waitFor(() -> text(bids).contains("City Centre"), 5000));

        tapRow(host, "offers_old_list", 0);
        takeTheBid(bid);
    }

    @Test
    public void preBookingsListByHourMorningAndMineAndOneIsDesignated() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "biding_prebookings", 1);
        host.startLoggedIn();
        host.click("home_bookings_button");
        BookingsView bookings = host.waitForScreen(BookingsView.class, 5000);
        assertTrue(host.waitFor(() -> ((ListView) host.view("bookings_hour_bookings_list")).getCount() == 3, 5000));
        assertTrue(text(bookings), text(bookings).contains("City Centre | ") && text(bookings).contains("Piccadilly"));
        pick(host, "bookings_morning_button");
        assertTrue(host.waitFor(() -> text(bookings).contains("Salford Quays | 1"), 5000));
        pick(host, "bookings_mybookings_button");
        assertTrue(host.waitFor(() -> text(bookings).contains("City Centre Victoria Station"), 5000));

        pick(host, "bookings_1hour_button");
        host.waitFor(() -> ((ListView) host.view("bookings_hour_bookings_list")).getCount() == 3, 5000);
        tapRow(host, "bookings_hour_bookings_list", 0);
        OfferView offer = host.waitForScreen(OfferView.class, 5000);
        assertTrue(text(offer), text(offer).contains("3 Market Street to Airport Terminal 1 City Centre"));
        host.click("offer_accept_button");
        assertTrue(host.waitFor(() -> host.server.events("/request/200").size() == 2, 5000));
        assertEquals("0", host.server.events("/request/200").get(1).param("clear"));
        assertNotNull(host.waitForScreen(BookingsView.class, 3000));
        pick(host, "bookings_mybookings_button");
        assertTrue(host.waitFor(() -> text(bookings).contains("City Centre 3 Market Street | City Centre Victoria Station"), 5000));
    }

    @Test
    public void aDesignatedBookingIsSentNow() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "allow_sendnow_designated", 1);
        host.startLoggedIn();
        host.click("home_bookings_button");
        host.waitForScreen(BookingsView.class, 5000);
        pick(host, "bookings_mybookings_button");
        host.waitFor(() -> ((ListView) host.view("bookings_mybookings_list")).getCount() == 1, 5000);
        tapRow(host, "bookings_mybookings_list", 0);
        BookingView booking = host.waitForScreen(BookingView.class, 5000);
        assertTrue(text(booking), text(booking).contains("R204 | Pickup | City Centre Victoria Station | Destination | Piccadilly Station"));

        host.click("booking_send_now_button");
        assertNotNull(host.waitForScreen(HomeView.class, 5000));
        assertEquals("1", host.server.events("/request/204").get(0).param("send_now"));
        // the office makes it a job and offers it to Ann
        assertTrue(host.server.offers().stream().anyMatch(o -> o.get("_driver_id").getAsInt() == 7 && o.get("line1").getAsString().equals("Victoria Station")));
    }

    @Test
    public void aDesignatedBookingIsGivenUp() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "unbiding_prebookings", 1);
        host.startLoggedIn();
        host.click("home_bookings_button");
        BookingsView bookings = host.waitForScreen(BookingsView.class, 5000);
        pick(host, "bookings_mybookings_button");
        host.waitFor(() -> ((ListView) host.view("bookings_mybookings_list")).getCount() == 1, 5000);
        tapRow(host, "bookings_mybookings_list", 0);
        host.waitForScreen(BookingView.class, 5000);

        host.click("booking_unbid_button");
        assertNotNull(host.waitForScreen(BookingsView.class, 5000));
        assertEquals("1", host.server.events("/request/204").get(0).param("unbid"));
        assertTrue(host.waitFor(() -> ((ListView) host.view("bookings_mybookings_list")).getCount() == 0, 5000));
        assertFalse(text(bookings).contains("Victoria Station"));
    }

    @Test
    public void pastBookingsAreListedAndOpened() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        host.click("home_bookings_button");
        host.waitForScreen(BookingsView.class, 5000);
        pick(host, "bookings_mybookings_button");
        host.click("bookings_mybookings_previous_button");
        BookingArchivesView archives = host.waitForScreen(BookingArchivesView.class, 5000);
        assertTrue(host.waitFor(() -> text(archives).contains("Deansgate Station | £14.20") && text(archives).contains("Airport Terminal 1 | £32.00"), 5000));
        DispatchServer.Event asked = host.server.events("/bookingarchives").get(0);
        assertEquals("pickup_date;desc", asked.param("bookingarchives.order"));
        assertEquals("100,0", asked.param("bookingarchives.limit"));

        tapRow(host, "bookingarchives_list", 0);
        BookingArchiveView archive = host.waitForScreen(BookingArchiveView.class, 5000);
        assertTrue(text(archive), text(archive).contains("B090 | Pickup | Deansgate Station | Destination | Salford Quays"));
        assertTrue(text(archive), text(archive).contains("Cash | Total | 14.20"));
        host.click("bookingarchive_back_button");
        assertNotNull(host.waitForScreen(BookingArchivesView.class, 3000));

        // B091: total 32.00 (fare 30.00 and tip 2.00), of which the driver collected 10.00; the account takes the rest
        tapRow(host, "bookingarchives_list", 1);
        host.waitForScreen(BookingArchiveView.class, 5000);
        assertEquals("22.00", ((TextView) host.view("bookingarchive_account")).getText().toString());
    }
}
