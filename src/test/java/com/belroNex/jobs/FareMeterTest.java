package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;

import com.belroNex.AppHost;
import com.belroNex.DriverMC.ActiveBookingFloatingMeterViewImpl;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.ActiveBookingMeterView;
import com.belroNex.Views.MeterSealCalibrationView;
import com.belroNex.Views.MeterSealView;
import com.belroNex.Views.OfflineView;
import com.belroNex.Views.TariffView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dispatch.DispatchServer;

/**
 * J10, fare metering, from the program's start against the dispatch stand-in: the software meter
 * on a street hire fed by GPS positions, the meter strip and the floating window, the tariff and
 * meter seal screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FareMeterTest extends MeterTestBase {

    private static final double LAT = 53.4808, LNG = -2.2426;
    /** 0.0018 degrees of latitude, about 200 m. */
    private static final double STEP = 0.0018;

    @Test
    public void softwareMeterChargesGpsDistanceWaitingAndExtrasUpToThePaymentStep() throws Exception {
        startStreetHire();
        // minimum 3.50, start charge 0.50 and the tariff's two surcharges (1.00 and 2.00)
        assertTrue(until(() -> strip().equals("7.00"), 3000));
        assertEquals("Tariff T1", text(R.id.active_booking_meter_notifier_tariff));

        // nine fixes 200 m apart at 12 m/s: 1.12 miles, 1 mile in the first band (its minimum
        // 3.50) and 0.12 at 1.61 a mile, rounded up to 0.10
        drive(10, 12);
        assertTrue(until(() -> text(R.id.active_booking_meter_distance).equals("1.12") && strip().equals("7.20"), 3000));

        // standing still counts as waiting
        String before = text(R.id.active_booking_meter_wait);
        stand(3);
        assertTrue(until(() -> !text(R.id.active_booking_meter_wait).equals(before), 2000));

        // two steps of the tariff's extras increment
        host.click("active_booking_meter_extras");
        host.click("active_booking_meter_extras_editor_plus");
        host.click("active_booking_meter_extras_editor_plus");
        host.click("active_booking_meter_editor_save");
        assertTrue(until(() -> text(R.id.active_booking_meter_extras).equals("1.00") && strip().equals("8.20"), 3000));

        // stop the meter: the office gets the payment step with the metered distance
        host.click("active_booking_meter_madecontact_button");
        assertTrue(until(() -> !host.server.events("/drivers/7/bookings/").isEmpty()
                && "PAYMENT".equals(last("/drivers/7/bookings/").param("status")), 5000));
        int mileage = Integer.parseInt(last("/drivers/7/bookings/").param("mileage"));
        assertTrue("mileage " + mileage, mileage > 1780 && mileage < 1820);

        // then, once the button offers it, the payment summary, priced by calculatepayment from the
        // meter's figures
        assertTrue(until(() -> host.view("active_booking_meter_madecontact_button").isEnabled()
                && !text(R.id.active_booking_meter_madecontact_button).equals("Stop meter"), 10000));
        host.click("active_booking_meter_madecontact_button");
        assertTrue(until(() -> !host.server.events("/calculatepayment/").isEmpty(), 5000));
        DispatchServer.Event calc = last("/calculatepayment/");
        assertEquals("720", calc.param("meter"));
        assertEquals("100", calc.param("extras"));
        // the total adds the waiting charged while standing (none under a 10 s unit)
        String total = String.format("£%.2f", (720 + 100 + Integer.parseInt(calc.param("waiting_price"))) / 100.0);
        assertTrue(until(() -> AppHost.texts(host.visibleScreen()).contains(total), 5000));
        List<String> summary = AppHost.texts(host.visibleScreen());
        assertTrue(summary.toString(), summary.contains("£7.20") && summary.contains("£1.00"));
    }

    @Test
    public void floatingWindowShowsTheRunningFareWhileTheAppIsInTheBackground() throws Exception {
        startStreetHire();
        assertTrue(until(() -> strip().equals("7.00"), 3000));

        // the driver switches to another app: the meter floats over it
        host.controller.pause();
        assertTrue(until(() -> floating("7.00", "Tariff T1"), 3000));

        // the meter keeps running in the background and the window follows it
        drive(10, 12);
        assertTrue(until(() -> floating("7.20", "Tariff T1"), 5000));

        // back in the app the window goes
        host.controller.resume();
        assertTrue(until(() -> windows().isEmpty(), 3000));
        assertEquals("7.20", strip());
    }

    @Test
    public void meterSealShowsTheServersTariffAndSendsACalibrationDrivenOverAMile() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "meter_seal", 1);
        host.startLoggedIn();
        host.click("home_options_button");
        option("Devices");
        option("Meter seal");
        host.waitForScreen(MeterSealView.class, 3000);
        assertTrue(until(() -> AppHost.texts(host.visibleScreen()).contains("N/A"), 2000));

        // the tariff the server gives: the start price (as the meter starts), then each band's rates a mile and an hour
        host.click("meter_seal_tariff");
        host.waitForScreen(TariffView.class, 5000);
        assertTrue(host.server.events().stream().anyMatch(e -> e.path.equals("/tariffs/current")));
        assertEquals("£7.00", text(R.id.tariff_start_price));
        ListView bands = (ListView) host.view("tariff_bands");
        assertEquals(2, bands.getAdapter().getCount());
        List<String> first = AppHost.texts(bands.getAdapter().getView(0, null, bands));
        List<String> second = AppHost.texts(bands.getAdapter().getView(1, null, bands));
        assertTrue(first.toString(), first.containsAll(java.util.Arrays.asList("0.0 to 1.0 MI", "£1.93", "£18.00", "£3.50")));
        assertTrue(second.toString(), second.containsAll(java.util.Arrays.asList("1.0 to 621.4 MI", "£1.61", "£18.00")));
        host.click("tariff_back_button");
        host.waitForScreen(MeterSealView.class, 3000);

        // calibration: start once GPS moves, drive about a mile, stop, confirm with the password
        host.click("meter_seal_calibrate");
        host.waitForScreen(MeterSealCalibrationView.class, 3000);
        assertTrue(!host.view("meter_seal_calibration_start").isEnabled());
        assertTrue(until(() -> {
            fix(LAT, LNG, 0);
            return host.view("meter_seal_calibration_start").isEnabled();
        }, 5000));
        host.click("meter_seal_calibration_start");
        assertEquals("Stop calibration", text(R.id.meter_seal_calibration_start));
        drive(9, 15);
        assertTrue(until(() -> text(R.id.meter_seal_calibration_distance).equals("1.00 MI"), 3000));
        host.click("meter_seal_calibration_start");
        assertTrue(until(() -> host.view("meter_seal_confirm_container").getVisibility() == View.VISIBLE, 2000));
        host.type("meter_seal_calibration_confirm_password", "0000");
        host.click("meter_seal_calibration_confirm");
        assertTrue(until(() -> host.visibleScreen() instanceof MeterSealView, 5000));

        DispatchServer.Event sent = last("/calibration");
        assertEquals("0000", sent.param("password"));
        double factor = Double.parseDouble(sent.param("calibration"));
        assertTrue("factor " + factor, factor > 0.98 && factor < 1.02);
        assertTrue(until(() -> AppHost.texts(host.visibleScreen()).stream().anyMatch(t -> t.startsWith("CAL-")), 2000));
        assertTrue(AppHost.texts(host.visibleScreen()).contains(sent.param("calibration")));

        // the calibration screen, once left, no longer hears the distance provider
        List<?> listeners = ReflectionHelpers.getField(host.activity().getDistanceProvider(), "mListeners");
        assertTrue(listeners.stream().noneMatch(listener -> listener instanceof MeterSealCalibrationView));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Company setup, login, then a street hire from the offline screen's Hired button. */
    private void startStreetHire() throws Exception {
        host = new AppHost(0);
        Map<String, Object> booking = new HashMap<>();
        booking.put("hide_price", 0);
        booking.put("capture_extras", 1);
        booking.put("capture_wait", 1);
        booking.put("wait_time_price", 0.5);
        booking.put("wait_time_cost", 0.5);
        booking.put("force_payment_summary", 1);
        host.server.setValue("client_config", "booking", booking);
        host.startLoggedIn();
        host.click("home_unavailable_button");
        host.waitForScreen(OfflineView.class, 5000);
        host.click("offline_hired");
        host.waitForScreen(ActiveBookingMeterView.class, 5000);
        // the meter asks for GPS again when it starts: the first fix anchors the journey
        assertTrue(until(() -> meter().isStarted(), 3000));
        for (int i = 0; i < 3; i++) {
            fix(LAT, LNG, 0);
            pass(300);
        }
        assertTrue(until(() -> meter().isDistanceProviderAvailable(), 3000));
    }

    private com.belroNex.Util.FareCalculator meter() {
        return com.belroNex.Driver.ViewFactory.getInstance().getView(ActiveBookingMeterView.class, false).getFareCalculator();
    }

    private LocationManager locationManager() {
        return (LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS position as the receiver reports it. */
    private void fix(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
    }

    private double lat = LAT;

    /** Drives north, one fix a step, each step about 200 m. */
    private void drive(int steps, float speed) throws Exception {
        for (int i = 0; i < steps - 1; i++) {
            lat += STEP;
            fix(lat, LNG, speed);
            pass(250);
        }
    }

    /** Stands still for the given seconds, one fix a second. */
    private void stand(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            fix(lat, LNG, 0);
            pass(1000);
        }
    }

    private ServiceController<ActiveBookingFloatingMeterViewImpl> window;
    private int windowStarts;

    /** Whether the window over other apps shows these texts. */
    private boolean floating(String fare, String tariff) {
        for (View view : windows()) {
            List<String> texts = AppHost.texts(view);
            if (texts.contains(fare) && texts.contains(tariff)) return true;
        }
        return false;
    }

    /** The app's windows over other apps. */
    private List<View> windows() {
        // the floating window service gets each intent the app sent it, as Android does
        Intent intent;
        while ((intent = shadowOf(host.application).getNextStartedService()) != null) {
            if (!ActiveBookingFloatingMeterViewImpl.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (window == null) window = Robolectric.buildService(ActiveBookingFloatingMeterViewImpl.class, intent).create();
            window.withIntent(intent).startCommand(0, ++windowStarts);
        }
        List<View> views = new java.util.ArrayList<>();
        WindowManager manager = (WindowManager) host.application.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews())
            if (view instanceof wei.mark.standout.ui.Window) views.add(view);
        return views;
    }

    /** Taps the option with this label on the visible options grid. */
    private void option(String label) {
        GridView grid = (GridView) host.visibleScreen().findViewById(R.id.home_options_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (AppHost.texts(item).contains(label)) {
                grid.performItemClick(item, i, grid.getAdapter().getItemId(i));
                host.idle();
                return;
            }
        }
        throw new AssertionError("no option " + label + " on " + host.visibleScreen());
    }
}
