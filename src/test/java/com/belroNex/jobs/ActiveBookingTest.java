package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belroNex.AppHost;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Views.ActiveBookingNoticeView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import dispatch.DispatchServer;

/**
 * J8: the booking a driver accepted on the offer alert (offer 56, booking 101 of the seed, here
 * paid in cash) on ActiveBookingView: its details, the workflow steps, a notice the office pushes
 * and the passenger's panic.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveBookingTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        ProcessEnd.after(host);
    }

    /** Ann goes online and accepts the sync's first offer (56: booking 101); returns once its details show. */
    static ActiveBookingView accepted(AppHost host) throws Exception {
        host.server.setValue("config", "offline_sync_delay", 2500);
        host.server.setBookingValue(101, "payment_type", "CASH");
        host.server.setBookingValue(101, "config.require_signature", 0);
        host.startLoggedIn();
        host.click("home_available_button");
        host.waitForScreen(OfferNotificationView.class, 10000);
        host.click("offer_notification_accept_button");
        ActiveBookingView view = host.waitForScreen(ActiveBookingView.class, 10000);
        assertTrue(host.waitFor(() -> AppHost.texts(view).contains("Piccadilly Station, Approach"), 5000));
        return view;
    }

    static String text(View view) {
        return String.join(" | ", AppHost.texts(view)).replace('\n', ' ');
    }

    private String button() {
        return text(host.view("active_booking_details_madecontact_button"));
    }

    /** Presses the workflow button and waits for the office to record the booking's next status. */
    private void step(String status, String nextButton) throws Exception {
        host.click("active_booking_details_madecontact_button");
        assertTrue(status, host.waitFor(() -> status.equals(host.server.bookingStatus(101)), 5000));
        assertTrue(button(), host.waitFor(() -> nextButton.equals(button()), 3000));
    }

    private String lastStep() {
        List<DispatchServer.Event> posts = host.server.events("/drivers/7/bookings/101");
        return posts.get(posts.size() - 1).param("status");
    }

    @Test
    public void anAcceptedJobRunsFromArrivalToPayment() throws Exception {
        host = new AppHost(0);
        ActiveBookingView view = accepted(host);
        String details = text(view);
        for (String shown : new String[] { "Pickup | Piccadilly Station, Approach", "Destination | Salford Quays", "Name | Dan Guest",
                "Client | Acme Ltd", "Payment | Cash", "Arrived" })
            assertTrue(details, details.contains(shown));

        // the ETA the driver gives goes to the office
        host.click("active_booking_details_eta_button");
        host.click("active_booking_details_eta_plus");
        host.click("active_booking_details_eta_plus");
        host.click("active_booking_details_eta_ok");
        assertTrue(host.waitFor(() -> text(host.view("active_booking_details_eta_button")).equals("ETA 2 min"), 3000));
        assertEquals(2, host.server.booking(101).get("eta").getAsInt());

        step("ARRIVED", "Passenger on board");
        step("DROPPINGOFF", "Stop meter");
        host.click("active_booking_details_madecontact_button");
        assertTrue(host.waitFor(() -> "Job complete".equals(button()), 5000));
        assertEquals("PAYMENT", lastStep());
        assertTrue(host.server.booking(101).has("payment_date"));

        // the fare is taken, totalled by the office and paid in cash, which closes the booking
        host.click("active_booking_details_madecontact_button");
        host.type("active_booking_payment_fare", "1250");
        host.click("active_booking_payment_next");
        assertTrue(host.waitFor(() -> text(view).contains("Total | £12.50"), 5000));
        host.click("active_booking_total_creditcard");
        assertNotNull(host.waitForScreen(HomeView.class, 8000));
        assertEquals("COMPLETED", host.server.bookingStatus(101));
        JsonObject payment = host.server.booking(101).getAsJsonObject("payment");
        assertEquals(12.5, payment.get("total").getAsDouble(), 0.001);
        assertEquals(1, host.server.driverStatus(7));
    }

    @Test
    public void aNoticeTheOfficePushesPopsUpOverTheBooking() throws Exception {
        host = new AppHost(0);
        accepted(host);
        host.server.setNotice(101, "Gate code <b>4711</b>");
        // the next sync reloads the booking; the notice follows a second later
        assertTrue(host.waitFor(() -> host.server.events("/bookings/101").size() >= 2, 6000));
        host.waitFor(() -> false, 300);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ActiveBookingNoticeView notice = host.waitForScreen(ActiveBookingNoticeView.class, 3000);
        assertEquals("Gate code 4711", text(host.view("active_booking_notice_text")));
        host.click("active_booking_notice_ok_button");
        assertNotNull(host.waitForScreen(ActiveBookingView.class, 3000));
        assertTrue(notice.getVisibility() != View.VISIBLE || host.visibleScreen() != notice);
    }

    /** A passenger's panic signal (here from the meter) reaches the office at most once in ten seconds. */
    @Test
    public void thePassengersPanicIsReportedOncePerTenSeconds() throws Exception {
        host = new AppHost(0);
        ActiveBookingView view = accepted(host);
        view.panic(PanicType.Passenger);
        assertTrue(host.waitFor(() -> panics().size() == 1, 3000));
        assertEquals("1", panics().get(0).param("customer_panic"));

        view.panic(PanicType.Both);
        ShadowSystemClock.advanceBy(Duration.ofMillis(9999));
        view.panic(PanicType.Passenger);
        host.waitFor(() -> false, 500);
        assertEquals("dropped within ten seconds", 1, panics().size());

        view.panic(PanicType.Driver);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2));
        host.waitFor(() -> false, 500);
        assertEquals("the driver's own panic is not the passenger's", 1, panics().size());
        view.panic(PanicType.Passenger);
        assertTrue(host.waitFor(() -> panics().size() == 2, 3000));
        assertEquals("1", host.server.booking(101).get("customer_panic").getAsString());
    }

    private List<DispatchServer.Event> panics() {
        List<DispatchServer.Event> l = host.server.events("/drivers/7/bookings/101");
        l.removeIf(e -> e.param("customer_panic") == null);
        return l;
    }
}
