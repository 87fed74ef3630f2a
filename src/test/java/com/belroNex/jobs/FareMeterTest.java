package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.DriverMC.ActiveBookingFloatingMeterViewImpl;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Views.ActiveBookingMeterView;
import com.belroNex.Views.BluetoothDevicesView;
import com.belroNex.Views.MeterSealCalibrationView;
import com.belroNex.Views.MeterSealView;
import com.belroNex.Views.OfflineView;
import com.belroNex.Views.TariffView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import dispatch.DispatchServer;

/**
 * J10, fare metering, from the program's start against the dispatch stand-in: the software meter
 * on a street hire fed by GPS positions, the meter strip and floating window, the tariff and
 * meter seal screens, and a hardware meter fed its protocol over Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class FareMeterTest {

    private static final double LAT = 53.4808, LNG = -2.2426;
    /** 0.0018 degrees of latitude, about 200 m. */
    private static final double STEP = 0.0018;

    private AppHost host;
    static long T0 = System.currentTimeMillis();

    @After
    public void tearDown() throws Exception {
        System.out.println("TIMING stop " + (System.currentTimeMillis() - T0));
        if (meter != null) meter.finish();
        if (host != null) AppStop.stop(host);
        System.out.println("TIMING stopped " + (System.currentTimeMillis() - T0));
    }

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

        // then the payment summary, priced by calculatepayment from the meter's figures
        host.click("active_booking_meter_madecontact_button");
        assertTrue(until(() -> !host.server.events("/calculatepayment/").isEmpty(), 5000));
        DispatchServer.Event calc = last("/calculatepayment/");
        assertEquals("720", calc.param("meter"));
        assertEquals("100", calc.param("extras"));
        assertTrue(until(() -> AppHost.texts(host.visibleScreen()).contains("£8.20"), 5000));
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
    }

    @Test
    public void galsarenMeterOverBluetoothHiresMetersTheFareAndEndsTheJob() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "meter_type", "Galsaren");
        BluetoothDevice paired = pairedDevice("00:11:22:33:44:55", "GALSAREN 1");
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");

        // the pushed meter type has no device yet: the driver picks the meter from the paired ones
        host.waitForScreen(BluetoothDevicesView.class, 10000);
        ListView devices = (ListView) host.view("bluetooth_devices_list");
        assertTrue(until(() -> devices.getAdapter().getCount() == 1, 3000));
        assertEquals(paired, devices.getAdapter().getItem(0));
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        host.idle();

        // the link comes up and the meter answers the status request: vacant
        meter = new GalsarenMeter(awaitValue(this::meterSocket, 5000));
        meter.start();
        assertTrue(until(() -> belroNexMeterManager.getInstance().getState() == belroNexMeterState.VACANT, 8000));
        assertTrue(meter.received.contains(0x49));

        // the passenger gets in: the meter goes hired and the app opens a street job on it
        meter.send(0x41, "10" + "00350" + "0000" + "0000");
        assertTrue(until(() -> host.visibleScreen() instanceof ActiveBookingMeterView, 10000));
        assertEquals(1, host.server.events().stream().filter(e -> e.path.equals("/drivers/7/booking")).count());
        assertTrue(until(() -> "Hired".equals(strip()), 3000));
        assertEquals("Meter", text(R.id.active_booking_meter_notifier_tariff));

        // the running fare reaches the app and the office
        meter.send(0x68, "00001250" + "00000100" + "0000");
        assertTrue(until(() -> host.server.events().stream().anyMatch(e -> "12.5".equals(e.query.get("mpf"))), 8000));

        // the trip ends: vacant, the app fetches the trip from the meter and pays its fare
        meter.send(0x41, "00" + "01250" + "0100" + "0000");
        assertTrue(until(() -> meter.received.contains(0x44), 5000));
        assertTrue(until(() -> !host.server.events("/process").isEmpty(), 15000));
        DispatchServer.Event paid = last("/process");
        assertEquals("1250", paid.param("meter"));
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Company setup, login, then a street hire from the offline screen's Hired button. */
    private void startStreetHire() throws Exception {
        System.out.println("TIMING start " + (System.currentTimeMillis() - T0));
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
        System.out.println("TIMING loggedin " + (System.currentTimeMillis() - T0));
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

    private GalsarenMeter meter;

    /** A meter paired with the phone, as the Bluetooth settings list it. */
    private BluetoothDevice pairedDevice(String address, String name) {
        BluetoothAdapter adapter = ((BluetoothManager) host.application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singletonList(device)));
        return device;
    }

    /** The phone's end of the meter link once the app has opened it, else null. */
    private ShadowBluetoothSocket meterSocket() {
        belroNexMeterManager manager = belroNexMeterManager.getInstance();
        if (manager == null) return null;
        ConnectionService<?> connection = ReflectionHelpers.getField(manager, "mConnection");
        Object client = connection == null ? null : connection.getClient();
        if (client == null || connection.getConnectionState() != ConnectionState.CONNECTED) return null;
        BluetoothSocket socket = ReflectionHelpers.getField(client, "mSocket");
        return socket == null ? null : (ShadowBluetoothSocket) Shadow.extract(socket);
    }

    /**
     * The Galsaren meter's end of the Bluetooth link (frames: STX, code, length, payload, XOR
     * check, ETX). It acknowledges every command, answers a status request (0x49) with its state
     * (0x4a) and a trip request (0x44) with the last trip (0x4b), and sends what the test asks.
     * One thread reads and writes, so both pipe ends stay alive.
     */
    static final class GalsarenMeter extends Thread {
        final List<Integer> received = new java.util.concurrent.CopyOnWriteArrayList<>();
        private final java.io.InputStream fromApp;
        private final java.io.OutputStream toApp;
        private final java.util.concurrent.LinkedBlockingQueue<byte[]> outgoing = new java.util.concurrent.LinkedBlockingQueue<>();
        private volatile char state = '0';
        private volatile String trip = "00000000";
        private volatile boolean running = true;

        GalsarenMeter(ShadowBluetoothSocket socket) {
            super("galsaren-meter");
            fromApp = socket.getOutputStreamSink();
            toApp = socket.getInputStreamFeeder();
        }

        static byte[] frame(int code, String payload) {
            byte[] frame = new byte[payload.length() + 5];
            frame[0] = 0x02;
            frame[1] = (byte) code;
            frame[2] = (byte) payload.length();
            for (int i = 0; i < payload.length(); i++) frame[3 + i] = (byte) payload.charAt(i);
            byte check = 0x02;
            for (int i = 1; i < payload.length() + 3; i++) check ^= frame[i];
            frame[payload.length() + 3] = check;
            frame[payload.length() + 4] = 0x03;
            return frame;
        }

        /** A frame the meter sends on its own; a state broadcast (0x41) also sets its state and trip fare. */
        void send(int code, String payload) {
            if (code == 0x41) {
                state = payload.charAt(0);
                trip = "000" + payload.substring(2, 7);
            }
            outgoing.add(frame(code, payload));
        }

        @Override
        public void run() {
            try {
                while (running) {
                    if (fromApp.available() > 0) {
                        int code = readFrame();
                        received.add(code);
                        if (code != 0x5a && code != 0x59) {
                            toApp.write(frame(0x5a, ""));
                            if (code == 0x49) toApp.write(frame(0x4a, state + "01"));
                            // trip: fare, tolls, extras, 8 unused, mileage, surcharge, waiting
                            if (code == 0x44) toApp.write(frame(0x4b, trip + "00000000" + "0100" + "00000000" + "00001802" + "0000" + "000060"));
                            toApp.flush();
                        }
                    }
                    byte[] next = outgoing.poll();
                    if (next != null) {
                        toApp.write(next);
                        toApp.flush();
                    } else {
                        Thread.sleep(5);
                    }
                }
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }

        private int readFrame() throws java.io.IOException {
            int b;
            while ((b = fromApp.read()) != 0x02) if (b < 0) throw new java.io.EOFException();
            int code = fromApp.read();
            int length = fromApp.read();
            for (int i = 0; i < length + 2; i++) fromApp.read();
            return code;
        }

        void finish() {
            running = false;
        }
    }

    /** The meter strip's figure. */
    private String strip() {
        return text(R.id.active_booking_meter_notifier_meter);
    }

    private String text(int id) {
        View view = host.activity().findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private DispatchServer.Event last(String path) {
        List<DispatchServer.Event> events = host.server.events(path);
        return events.get(events.size() - 1);
    }

    /**
     * Lets real time pass for the app, the clock of its delayed work included: on a device the
     * timers of the meter (waiting, idle time, GPS timeouts) run as time passes.
     */
    private void pass(long ms) throws Exception {
        until(() -> false, ms);
    }

    /** Waits until the supplier gives a value. */
    private <T> T awaitValue(Callable<T> value, long ms) throws Exception {
        Object[] found = new Object[1];
        until(() -> (found[0] = value.call()) != null, ms);
        @SuppressWarnings("unchecked") T result = (T) found[0];
        if (result == null) throw new AssertionError("nothing after " + ms + " ms");
        return result;
    }

    private boolean until(Callable<Boolean> condition, long ms) throws Exception {
        System.out.println("TIMING until " + (System.currentTimeMillis() - T0) + " " + new Throwable().getStackTrace()[1] + " " + host.visibleScreen());
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.call()) return true;
            if (now >= end) return false;
            Thread.sleep(20);
        }
    }
}
