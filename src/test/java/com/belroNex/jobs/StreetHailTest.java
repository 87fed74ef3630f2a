package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.belroNex.AppHost;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.View.Data.OptionItem;
import com.belroNex.Views.ActiveBookingMeterView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.HiredFixedFareView;
import com.belroNex.Views.HiredSharedView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.MeterSealView;
import com.belroNex.Views.OfflineView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dispatch.DispatchServer;

/**
 * J9: street hails. The driver starts the job on the app (OfflineView's hire buttons, or the
 * meter seal's test hire), the office creates the booking, and the app runs it as its active
 * booking.
 */
@RunWith(RobolectricTestRunner.class)
public class StreetHailTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    /** Ann logged in (offline, as after login) on OfflineView. */
    private void offline() throws Exception {
        host = new AppHost(0);
        // an office polling offline drivers as often as online ones keeps the test short
        host.server.setValue("config", "offline_sync_delay", 2500);
        host.startLoggedIn();
        host.click("home_unavailable_button");
        host.waitForScreen(OfflineView.class, 3000);
    }

    /** The street-job requests (POST drivers/7/booking). */
    private List<DispatchServer.Event> hires() {
        List<DispatchServer.Event> l = host.server.events("/drivers/7/booking");
        l.removeIf(e -> !e.path.endsWith("/booking"));
        return l;
    }

    private DispatchServer.Event hire() {
        List<DispatchServer.Event> l = hires();
        assertEquals(1, l.size());
        return l.get(0);
    }

    /** The booking the office made for the hire (the stand-in numbers new bookings from 1001). */
    private JsonObject booking() {
        for (int id = 1001; id < 1010; id++)
            if (host.server.bookingDriver(id) == 7) return host.server.booking(id);
        fail("no street job booked to Ann");
        return null;
    }

    private String text(String id) {
        return String.join(" | ", AppHost.texts(host.visibleScreen().findViewById(
                host.application.getResources().getIdentifier(id, "id", host.application.getPackageName()))));
    }

    @Test
    public void aStreetHailRunsOnTheMeterUntilItIsPaid() throws Exception {
        offline();
        host.click("offline_hired");
        assertNotNull(host.waitForScreen(ActiveBookingMeterView.class, 8000));
        DispatchServer.Event hire = hire();
        assertNull(hire.param("fixed_fare"));
        assertNull(hire.param("segments"));
        assertNull(hire.param("test"));
        JsonObject booking = booking();
        int id = booking.get("id").getAsInt();
        assertEquals("DROPPINGOFF", booking.get("status").getAsString());
        assertEquals(2, host.server.driverStatus(7));

        // stop the meter, then take the fare it shows in cash: the paid booking closes
        assertEquals("Stop meter", text("active_booking_meter_madecontact_button"));
        ActiveBookingTest.tap(host, "active_booking_meter_madecontact_button");
        assertTrue(host.waitFor(() -> host.server.booking(id).has("payment_date"), 5000));
        // the button turns from stopping the meter to finishing the job
        assertTrue(host.waitFor(() -> !"Stop meter".equals(text("active_booking_meter_madecontact_button")), 5000));
        ActiveBookingTest.tap(host, "active_booking_meter_madecontact_button");
        assertNotNull(host.waitForScreen(HomeView.class, 8000));
        assertEquals("COMPLETED", host.server.bookingStatus(id));
        assertEquals("1", host.server.booking(id).getAsJsonObject("payment").get("paid").getAsString());
        assertEquals(1, host.server.driverStatus(7));
    }

    /** On HomeView, a meter switched to hired while the driver is free starts the street hail. */
    @Test
    public void aMeterHiredWhileAvailableStartsAStreetHail() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "offline_sync_delay", 2500);
        host.server.withdrawOffer(55);
        host.server.withdrawOffer(56);
        host.startLoggedIn();
        host.click("home_available_button");
        assertTrue(host.waitFor(() -> host.server.driverStatus(7) == 1 && host.activity().isOnline(), 15000));

        host.service.get().stateChanged(belroNexMeterState.HIRED);
        assertTrue(host.waitFor(() -> !hires().isEmpty(), 5000));
        assertNull(hire().param("test"));
        assertTrue(host.waitFor(() -> host.visibleScreen() instanceof ActiveBookingMeterView, 8000));
        assertEquals("DROPPINGOFF", booking().get("status").getAsString());
        assertEquals(2, host.server.driverStatus(7));
    }

    /** The fixed fare must be above nothing and within the company's most (50.00 here); it is sent in pence. */
    @Test
    public void aFixedFareHailIsCheckedAndBookedAtThatFare() throws Exception {
        offline();
        host.click("offline_hired_fixed_fare");
        host.waitForScreen(HiredFixedFareView.class, 3000);
        EditText fare = (EditText) host.view("hired_fixed_fare_value");
        for (String wrong : new String[] { "5001", "0", "" }) {
            host.type("hired_fixed_fare_value", wrong);
            host.click("hired_fixed_fare_create_button");
            assertNotNull(wrong, fare.getError());
        }
        host.type("hired_fixed_fare_value", "5000");
        host.click("hired_fixed_fare_create_button");
        assertTrue(host.waitFor(() -> !hires().isEmpty(), 5000));
        assertEquals("5000", hire().param("fixed_fare"));

        assertNotNull(host.waitForScreen(ActiveBookingView.class, 8000));
        JsonObject payment = booking().getAsJsonObject("payment");
        assertEquals("1", payment.get("fixed").getAsString());
        assertEquals(50.0, payment.get("total").getAsDouble(), 0.001);
        host.waitFor(() -> text("active_booking_details").contains("GBP50.00 (Amount)"), 5000);
        assertTrue(text("active_booking_details"), text("active_booking_details").contains("GBP50.00 (Amount)"));
    }

    /** Segments and passengers run from 2 to 6, and there are never fewer passengers than segments. */
    @Test
    public void aSharedHailIsBookedWithItsSegmentsAndPassengers() throws Exception {
        offline();
        host.click("offline_shared_hired");
        host.waitForScreen(HiredSharedView.class, 3000);
        assertEquals("2", text("hired_shared_segments_edit"));
        assertEquals("2", text("hired_shared_passengers_edit"));
        host.click("hired_shared_segments_minus");
        assertEquals("2", text("hired_shared_segments_edit"));
        host.click("hired_shared_segments_plus");
        host.click("hired_shared_segments_plus");
        assertEquals("the passengers follow the segments up", "4", text("hired_shared_passengers_edit"));
        for (int i = 0; i < 4; i++)
            host.click("hired_shared_passengers_plus");
        assertEquals("6", text("hired_shared_passengers_edit"));
        host.type("hired_shared_passengers_edit", "3");
        host.click("hired_shared_create_button");
        assertNotNull(((EditText) host.view("hired_shared_passengers_edit")).getError());
        assertTrue(hires().isEmpty());

        host.type("hired_shared_passengers_edit", "5");
        host.click("hired_shared_create_button");
        assertTrue(host.waitFor(() -> !hires().isEmpty(), 5000));
        assertEquals("4", hire().param("segments"));
        assertEquals("5", hire().param("passengers"));
        assertNull(hire().param("fixed_fare"));
        assertTrue(host.waitFor(() -> host.visibleScreen() instanceof ActiveBookingMeterView
                || host.visibleScreen() instanceof ActiveBookingView, 8000));
        JsonObject booking = booking();
        assertEquals(4, booking.get("shared_segments").getAsInt());
        assertEquals(2, booking.get("booking_type").getAsInt());
    }

    /** Create is off while the office has not yet answered the hail: one hail only. */
    @Test
    public void createIsOffUntilTheOfficeAnswersASharedHail() throws Exception {
        offline();
        host.click("offline_shared_hired");
        host.waitForScreen(HiredSharedView.class, 3000);
        View create = host.view("hired_shared_create_button");
        create.performClick();
        // until the office answers, create is off: a second tap sends no second hail
        assertFalse(create.isEnabled());
        assertTrue(host.waitFor(() -> host.visibleScreen() instanceof ActiveBookingMeterView
                || host.visibleScreen() instanceof ActiveBookingView, 8000));
        assertEquals(1, hires().size());
    }

    /** The meter seal's test hire asks the office for a test job, which then runs like any hire. */
    @Test
    public void theMeterSealsTestHireIsBookedAsATest() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "meter_seal", 1);
        host.server.setValue("config", "offline_sync_delay", 2500);
        host.startLoggedIn();
        host.click("home_options_button");
        option(R.string.home_options_devices);
        option(R.string.home_options_meter_seal);
        host.waitForScreen(MeterSealView.class, 3000);
        host.click("meter_seal_test");

        assertTrue(host.waitFor(() -> !hires().isEmpty(), 5000));
        assertEquals("1", hire().param("test"));
        assertTrue(host.activity().isTestMode());
        assertTrue(host.waitFor(() -> host.visibleScreen() instanceof ActiveBookingMeterView
                || host.visibleScreen() instanceof ActiveBookingView, 8000));
        assertEquals("DROPPINGOFF", booking().get("status").getAsString());
    }

    private void option(int text) throws Exception {
        assertTrue(host.waitFor(() -> host.visibleScreen().findViewById(R.id.home_options_grid) != null, 3000));
        View screen = host.visibleScreen();
        GridView grid = (GridView) screen.findViewById(R.id.home_options_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((OptionItem) grid.getAdapter().getItem(i)).getText() == text) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                host.idle();
                assertTrue(host.waitFor(() -> host.visibleScreen() != screen, 3000));
                return;
            }
        }
        fail("no option " + host.application.getString(text));
    }
}
