package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.belroNex.AppHost;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Views.ActiveBookingNoticeView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.ExtrasView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import dispatch.DispatchServer;

/**
 * J8: the booking a driver accepted on the offer alert (offer 56, booking 101 of the seed, here
 * paid in cash) on ActiveBookingView: its details, the workflow steps with the extras taken on
 * ExtrasView, a notice the office pushes and the passenger's panic.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveBookingTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    /** Ann goes online and accepts the sync's first offer (56: booking 101, paid in cash); returns once its details show. */
    static ActiveBookingView accepted(AppHost host) throws Exception {
        host.server.setValue("config", "offline_sync_delay", 2500);
        host.server.setBookingValue(101, "payment_type", "CASH");
        host.server.setBookingValue(101, "config.require_signature", 0);
        host.startLoggedIn();
        host.click("home_available_button");
        host.waitForScreen(OfferNotificationView.class, 10000);
        host.click("offer_notification_accept_button");
        // the other job the office offered goes elsewhere, so nothing follows this one
        host.server.withdrawOffer(55);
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
        tap("active_booking_details_madecontact_button");
        assertTrue(status, host.waitFor(() -> status.equals(host.server.bookingStatus(101)), 5000));
        assertTrue(button(), host.waitFor(() -> nextButton.equals(button()), 3000));
    }

    /**
     * A driver's tap: only an enabled button takes it (performClick would not care). The app
     * enables the workflow button again three seconds after each answer.
     */
    static void tap(AppHost host, String id) throws Exception {
        View button = host.view(id);
        if (!host.waitFor(button::isEnabled, 300))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(id + " enabled", host.waitFor(button::isEnabled, 3000));
        host.click(id);
    }

    private void tap(String id) throws Exception {
        tap(host, id);
    }

    private String lastStep() {
        List<DispatchServer.Event> posts = host.server.events("/drivers/7/bookings/101");
        return posts.get(posts.size() - 1).param("status");
    }

    /** Ends with the fare and extras taken on the payment panel (the extras on ExtrasView) and paid in cash. */
    @Test
    public void anAcceptedJobRunsFromArrivalToPayment() throws Exception {
        host = new AppHost(0);
        host.server.setBookingValue(101, "config.capture_extras", 1);
        host.server.setBookingValue(101, "data.driver_instructions", "Ring <b>twice</b>");
        host.server.setBookingValue(101, "config.extras", JsonParser.parseString("[{\"name\":\"Luggage\",\"value\":1.0,\"times\":3}]"));
        ActiveBookingView view = accepted(host);
        String details = text(view);
        for (String shown : new String[] { "Pickup | Piccadilly Station, Approach", "Destination | Salford Quays", "Name | Dan Guest",
                "Client | Acme Ltd", "Payment | Cash", "Arrived" })
            assertTrue(details, details.contains(shown));
        // Info shows the instructions, and the details come back
        host.click("active_booking_details_info_button");
        assertTrue(text(host.view("active_booking_instructions")), text(host.view("active_booking_instructions")).contains("Ring twice"));
        host.click("active_booking_instructions_button");
        assertEquals(View.VISIBLE, host.view("active_booking_details_container").getVisibility());

        // the ETA the driver gives goes to the office
        host.click("active_booking_details_eta_button");
        host.click("active_booking_details_eta_plus");
        host.click("active_booking_details_eta_plus");
        host.click("active_booking_details_eta_ok");
        assertTrue(host.waitFor(() -> text(host.view("active_booking_details_eta_button")).equals("ETA 2 min"), 3000));
        assertEquals(2, host.server.booking(101).get("eta").getAsInt());
        // and counts down by the minute
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(view.getPostLooper()).idle();
        assertTrue(host.waitFor(() -> text(host.view("active_booking_details_eta_button")).equals("ETA 1 min"), 3000));

        step("ARRIVED", "Passenger on board");
        step("DROPPINGOFF", "Stop meter");
        tap("active_booking_details_madecontact_button");
        assertTrue(host.waitFor(() -> "Job complete".equals(button()), 5000));
        assertEquals("PAYMENT", lastStep());
        assertTrue(host.server.booking(101).has("payment_date"));

        // the fare and two pieces of luggage are taken, totalled by the office and paid in cash,
        // which closes the booking
        tap("active_booking_details_madecontact_button");
        host.type("active_booking_payment_fare", "1250");
        host.click("active_booking_payment_extras_editor");
        host.waitForScreen(ExtrasView.class, 3000);
        GridView extras = (GridView) host.view("extras_list");
        View luggage = extras.getAdapter().getView(0, null, extras);
        assertTrue(AppHost.texts(luggage).contains("Luggage"));
        luggage.findViewById(R.id.extras_row_increment).performClick();
        luggage.findViewById(R.id.extras_row_increment).performClick();
        assertEquals("2.00", text(host.view("extras_value")));
        host.click("extras_submit_button");
        host.waitForScreen(ActiveBookingView.class, 3000);
        assertEquals("2.00", text(host.view("active_booking_payment_extras_editor")));
        tap("active_booking_payment_next");
        assertTrue(host.waitFor(() -> text(view).contains("Total | £14.50"), 5000));
        assertTrue(text(view), text(view).contains("Extras | £2.00"));
        tap("active_booking_total_creditcard");
        assertNotNull(host.waitForScreen(HomeView.class, 8000));
        assertEquals("COMPLETED", host.server.bookingStatus(101));
        JsonObject payment = host.server.booking(101).getAsJsonObject("payment");
        assertEquals(12.5, payment.get("meter").getAsDouble(), 0.001);
        assertEquals(2.0, payment.get("extras").getAsDouble(), 0.001);
        assertEquals(14.5, payment.get("total").getAsDouble(), 0.001);
        assertEquals(1, host.server.driverStatus(7));
    }

    @Test
    public void aNoticeTheOfficePushesPopsUpOverTheBooking() throws Exception {
        host = new AppHost(0);
        accepted(host);
        host.server.setNotice(101, "Gate code <b>4711</b>");
        // the next sync reloads the booking; the notice follows a second later
        assertTrue(host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return host.visibleScreen() instanceof ActiveBookingNoticeView;
        }, 8000));
        assertTrue(host.server.events("/bookings/101").size() >= 2);
        assertEquals("Gate code 4711", text(host.view("active_booking_notice_text")));
        host.click("active_booking_notice_ok_button");
        assertNotNull(host.waitForScreen(ActiveBookingView.class, 3000));
    }

    /**
     * A passenger's panic signal (here from the meter) reaches the office at most once in ten
     * seconds. The app times it by the wall clock; the test moves its last report back instead of
     * waiting.
     */
    @Test
    public void thePassengersPanicIsReportedOncePerTenSeconds() throws Exception {
        host = new AppHost(0);
        ActiveBookingView view = accepted(host);
        view.panic(PanicType.Passenger);
        assertTrue(host.waitFor(() -> panics().size() == 1, 3000));
        assertEquals("1", panics().get(0).param("customer_panic"));

        view.panic(PanicType.Both);
        lastPanicAgo(9000);
        view.panic(PanicType.Passenger);
        view.panic(PanicType.Driver);
        lastPanicAgo(11000);
        view.panic(PanicType.Driver);
        host.waitFor(() -> false, 500);
        assertEquals("dropped within ten seconds; the driver's own panic is no passenger's", 1, panics().size());

        view.panic(PanicType.Passenger);
        assertTrue(host.waitFor(() -> panics().size() == 2, 3000));
        assertEquals("1", host.server.booking(101).get("customer_panic").getAsString());
    }

    private void lastPanicAgo(long ms) {
        ReflectionHelpers.setField(host.activity(), "mPassengerPanic", System.currentTimeMillis() - ms);
    }

    private List<DispatchServer.Event> panics() {
        List<DispatchServer.Event> l = host.server.events("/drivers/7/bookings/101");
        l.removeIf(e -> e.param("customer_panic") == null);
        return l;
    }
}
