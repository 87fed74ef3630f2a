package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Views.BluetoothDevicesView;
import com.belroNex.Views.GPSSettingsView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.MeterSettingsView;
import com.belroNex.Views.OBDSettingsView;
import com.belroNex.Views.PIMSettingsView;
import com.belroNex.Views.PrinterView;
import com.belroNex.Views.RooflightSettingsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * J16, device setup, from the program's start against the dispatch stand-in: each device's
 * settings screen reached through Home options, Devices, the device picked on the pickers and
 * reached through Robolectric's Bluetooth, USB and location shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    private AppHost host;
    private final java.util.List<FarEnd> devices = new java.util.ArrayList<>();

    @After
    public void tearDown() throws Exception {
        System.out.println("TIMING stop " + (System.currentTimeMillis() - T0));
        for (FarEnd device : devices) device.finish();
        if (host != null) AppStop.stop(host);
        System.out.println("TIMING stopped " + (System.currentTimeMillis() - T0));
    }

    @Test
    public void printerIsPickedConnectedAndPrintsTheTestPage() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "menu_printer", 1);
        BluetoothDevice printer = pairedDevice("00:11:22:33:44:66", "PRINTER 58");
        host.startLoggedIn();
        openDevice("Printer");
        PrinterView view = host.waitForScreen(PrinterView.class, 3000);
        assertEquals("Select a printer", text(R.id.printer_printer_select));

        // ticking the printer box asks for the printer's kind: a compliant (ESC/POS) one
        host.view("printer_printer_select").performClick();
        host.idle();
        assertEquals("Searching for printers...", text(R.id.printer_printer_select));
        ShadowDialog.getLatestDialog().findViewById(R.id.print_selector_compliant).performClick();
        host.idle();

        // no printer yet: the phone's paired devices are offered
        host.waitForScreen(BluetoothDevicesView.class, 5000);
        pick(printer);
        FarEnd far = farEnd(() -> socketOf(ReflectionHelpers.getField(ReflectionHelpers.getField(host.activity(), "mPrinter"), "mConnection")),
                received -> countStatusRequests(received), 5000);
        assertTrue(until(() -> host.activity().isPrinterConnected(), 5000));
        assertEquals("00:11:22:33:44:66", belroNexDriverPreference.getInstance().getPrinter());

        openDevice("Printer");
        host.waitForScreen(PrinterView.class, 3000);
        assertTrue(until(() -> text(R.id.printer_printer_connect).equals("Disconnect") && host.view("printer_print_test").isEnabled(), 3000));
        assertEquals("00:11:22:33:44:66", text(R.id.printer_printer_select));
        host.click("printer_print_test");
        assertTrue(until(() -> far.text().contains("Example Cab Co") && far.received().length > 0, 5000));
        System.out.println("RECEIVED " + far.text());
    }

    @Test
    public void meterOfThePushedTypeIsPickedSavedReconnectedAndForgotten() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "meter_type", "Galsaren");
        host.server.setValue("client_config", "meter_disconnect_enabled", 1);
        BluetoothDevice meter = pairedDevice("00:11:22:33:44:55", "GALSAREN 1");
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");

        // the pushed meter type has no address yet: the driver picks it from the paired devices
        host.waitForScreen(BluetoothDevicesView.class, 10000);
        assertEquals("Select the Galsaren device", text(R.id.bluetooth_devices_title));
        pick(meter);
        FarEnd far = farEnd(this::meterSocket, new GalsarenMeter(), 5000);
        assertTrue(until(() -> belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED
                && "00:11:22:33:44:55".equals(belroNexDriverPreference.getInstance().getMeterAddress("Galsaren")), 5000));

        openDevice("Meter");
        host.waitForScreen(MeterSettingsView.class, 3000);
        assertEquals("Connected", text(R.id.meter_settings_status));
        assertEquals("Disconnect", text(R.id.meter_settings_connect));

        // the meter drops: the notice shows it, and the app dials the saved meter again
        ShadowBluetoothSocket first = meterSocket();
        far.hangUp();
        nextDialGetsANewSocket();
        assertTrue(until(() -> "Disconnected".equals(text(R.id.device_disconnected_status)), 5000));
        assertEquals("Device: Galsaren", text(R.id.device_disconnected_device));
        assertEquals("Connect", text(R.id.meter_settings_connect));
        farEnd(() -> meterSocket() != first ? meterSocket() : null, new GalsarenMeter(), 8000);
        assertTrue(until(() -> host.activity().findViewById(R.id.device_disconnected_status) == null
                && "Connected".equals(text(R.id.meter_settings_status)), 5000));

        // forgetting the meter clears its address and asks for the device again
        host.click("meter_settings_clear");
        host.waitForScreen(BluetoothDevicesView.class, 8000);
        assertEquals(null, belroNexDriverPreference.getInstance().getMeterAddress("Galsaren"));
    }

    @Test
    public void statusControllerDrivesTheDriversStatusAndItsRooflightFollowsIt() throws Exception {
        host = new AppHost(0);
        // one Yelo status controller: the status provider and the roof light on one link
        host.server.setValue("config", "status_control", "Yelo");
        host.server.setValue("config", "light_control", "Yelo");
        // no job offers waiting for Ann once she is online
        host.server.withdrawOffer(55);
        host.server.withdrawOffer(56);
        BluetoothDevice controller = pairedDevice("00:11:22:33:44:77", "STATUS CONTROLLER");
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");
        host.waitForScreen(BluetoothDevicesView.class, 10000);
        assertEquals("Select the STATUS CONTROLLER device", text(R.id.bluetooth_devices_title));
        pick(controller);
        FarEnd far = farEnd(() -> socketOf(ReflectionHelpers.getField(host.activity().getRooflight(), "mConnection")), null, 5000);

        // the controller's link takes the offline driver online, and the light is switched on
        assertTrue(until(() -> host.server.driverStatus(7) == 1, 8000));
        assertTrue(until(() -> far.text().endsWith("1"), 8000));
        assertEquals("00:11:22:33:44:77", belroNexDriverPreference.getInstance().getRooflight());

        // the controller reports the taxi taken (0x30): a short break, and the light goes off
        far.send((byte) 0x30);
        assertTrue(until(() -> host.server.driverStatus(7) == 3 && host.server.driverReason(7) == 2, 5000));
        assertTrue(until(() -> far.text().endsWith("0"), 8000));
        // free again (0x33): back online, light on
        far.send((byte) 0x33);
        assertTrue(until(() -> host.server.driverStatus(7) == 1 && far.text().endsWith("1"), 8000));

        openDevice("Roof light");
        host.waitForScreen(RooflightSettingsView.class, 3000);
        assertEquals("Connected", text(R.id.rooflight_settings_status));

        // the controller goes away: the driver is taken offline (short break)
        far.hangUp();
        assertTrue(until(() -> host.server.driverStatus(7) == 3 && host.server.driverReason(7) == 2, 5000));
        assertTrue(until(() -> "Connecting...".equals(text(R.id.rooflight_settings_status)), 3000));
    }

    @Test
    public void rooflightSettingsDisconnectConnectAndForgetTheLight() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "light_control", "Generic");
        host.server.setValue("config", "devices_disconnect_enabled", 1);
        BluetoothDevice light = pairedDevice("00:11:22:33:44:88", "STATUS CONTROLLER");
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");
        host.waitForScreen(BluetoothDevicesView.class, 10000);
        pick(light);
        farEnd(() -> socketOf(ReflectionHelpers.getField(host.activity().getRooflight(), "mConnection")), null, 5000);
        assertTrue(until(() -> "00:11:22:33:44:88".equals(belroNexDriverPreference.getInstance().getRooflight()), 5000));

        openDevice("Roof light");
        host.waitForScreen(RooflightSettingsView.class, 3000);
        assertEquals("Connected", text(R.id.rooflight_settings_status));
        assertEquals("Disconnect", text(R.id.rooflight_settings_connect));
        // disconnecting forgets the light (its state reads "connecting" while it is not connected)
        host.click("rooflight_settings_connect");
        assertEquals("Connecting...", text(R.id.rooflight_settings_status));
        assertEquals("Connect", text(R.id.rooflight_settings_connect));
        assertTrue(host.view("rooflight_settings_connect").isEnabled());
        // connecting again asks for the light
        nextDialGetsANewSocket();
        host.click("rooflight_settings_connect");
        host.waitForScreen(BluetoothDevicesView.class, 5000);
        pick(light);
        farEnd(() -> socketOf(ReflectionHelpers.getField(host.activity().getRooflight(), "mConnection")), null, 5000);
        openDevice("Roof light");
        assertTrue(until(() -> "Connected".equals(text(R.id.rooflight_settings_status)), 5000));

        // forgetting it clears the saved light and asks for one again
        host.click("rooflight_settings_clear");
        host.waitForScreen(BluetoothDevicesView.class, 5000);
        assertEquals(null, belroNexDriverPreference.getInstance().getRooflight());
    }

    @Test
    public void gpsSettingsShowTheReceiversFixesWhileOpen() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        openDevice("GPS settings");
        host.waitForScreen(GPSSettingsView.class, 3000);
        assertEquals("N/A", text(R.id.gps_settings_accuracy));
        assertEquals("N/A", text(R.id.gps_settings_speed));
        // while the screen is open the receiver reports every fix
        assertEquals(0L, (long) ReflectionHelpers.getField(gpsThread(), "mMinTime"));

        // a fix 8 m accurate at 10 m/s (22 mph)
        long time = System.currentTimeMillis();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.4808);
        fix.setLongitude(-2.2426);
        fix.setAccuracy(8);
        fix.setSpeed(10);
        fix.setTime(time);
        shadowOf((android.location.LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(until(() -> "8 m".equals(text(R.id.gps_settings_accuracy)), 3000));
        assertEquals("22 mph", text(R.id.gps_settings_speed));
        assertEquals(new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(time)), text(R.id.gps_settings_time));
        // the satellites cannot be read here: from Android 12 the GpsStatus API the app counts them
        // with is refused to apps targeting it, so the status line stays at its start value
        assertEquals("0/0", text(R.id.gps_settings_satellites));

        // leaving the screen puts the receiver back to its usual pace (1 s, 10 m)
        host.click("gps_settings_back_button");
        assertTrue(until(() -> (long) ReflectionHelpers.getField(gpsThread(), "mMinTime") == 1000L, 3000));
    }

    @Test
    public void obdAdapterIsPickedSetUpAndReadsTheSpeedThenForgotten() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "distance_calculator", 1);
        host.server.setValue("config", "devices_disconnect_enabled", 1);
        BluetoothDevice adapter = pairedDevice("00:11:22:33:44:99", "OBDII");
        host.startLoggedIn();
        openDevice("OBD");
        host.waitForScreen(OBDSettingsView.class, 3000);
        assertEquals("Disconnected", text(R.id.obd_settings_status));
        assertEquals("Connect", text(R.id.obd_settings_connect));

        // connecting with no adapter saved asks for it
        host.click("obd_settings_connect");
        host.waitForScreen(BluetoothDevicesView.class, 5000);
        pick(adapter);
        FarEnd far = farEnd(() -> socketOf(host.activity().getDistanceProvider().getConnectionService()), new ObdAdapter(), 5000);
        assertTrue(until(() -> "00:11:22:33:44:99".equals(belroNexDriverPreference.getInstance().getOBDAddress()), 5000));

        // the adapter is reset and set up, then asked the speed over and over: 50 km/h is moving
        assertTrue(until(() -> far.text().split("01 0D\r", -1).length > 2 && host.activity().isMoving(), 8000));
        assertTrue(far.text(), far.text().startsWith("AT Z\rAT E0\rAT M0\rAT L0\rAT H0\rAT AT1\rAT SP 0\r01 0D\r"));

        openDevice("OBD");
        host.waitForScreen(OBDSettingsView.class, 3000);
        assertEquals("Connected", text(R.id.obd_settings_status));
        assertEquals("Disconnect", text(R.id.obd_settings_connect));

        // forgetting the adapter drops it and the saved address
        host.click("obd_settings_clear");
        assertTrue(until(() -> "Disconnected".equals(text(R.id.obd_settings_status)), 5000));
        assertEquals(null, belroNexDriverPreference.getInstance().getOBDAddress());
    }

    @Test
    public void pimConnectsToThePhoneTakesItsSettingsAndItsDropIsShown() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "pim_type", "belroNex");
        BluetoothDevice terminal = pairedDevice("00:11:22:33:44:AA", "PIM 7");
        host.startLoggedIn();

        // the phone waits for the passenger terminal to dial in; until then the notice says so
        assertTrue(until(() -> "Connecting...".equals(text(R.id.pim_device_connection_status_status)), 5000));
        assertEquals("PIM: belroNex", text(R.id.pim_device_connection_status_device));
        PimTerminal pim = new PimTerminal();
        FarEnd far = farEnd(() -> dialIn(terminal), pim, 5000);
        assertTrue(until(() -> host.activity().findViewById(R.id.pim_device_connection_status_status) == null, 5000));
        assertEquals("00:11:22:33:44:AA", belroNexDriverPreference.getInstance().getPimAddress("belroNex"));
        // once it has said whether it takes signatures, the terminal gets the driver's login
        assertTrue(until(() -> pim.commands.stream().anyMatch(c -> c.contains("\"cmd\":\"login\"")), 5000));

        // the VIP (audio) setting is read from the terminal and switched on it
        openDevice("PIM");
        host.waitForScreen(PIMSettingsView.class, 3000);
        assertTrue(until(() -> host.view("pim_settings_vip").isEnabled(), 5000));
        assertEquals("VIP on", text(R.id.pim_settings_vip));
        host.click("pim_settings_vip");
        assertEquals("VIP off", text(R.id.pim_settings_vip));
        assertTrue(until(() -> pim.commands.stream().anyMatch(c -> c.equals("{\"cmd\":\"set\",\"key\":\"audio\",\"value\":\"0\"}")), 5000));

        // the terminal goes away: the notice is back
        far.hangUp();
        assertTrue(until(() -> "Disconnected".equals(text(R.id.pim_device_connection_status_status)), 5000));
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** The terminal dials the phone's listening PIM service; null while the phone is not listening. */
    private ShadowBluetoothSocket dialIn(BluetoothDevice terminal) {
        PIMManager pim = PIMManager.getInstance();
        if (pim == null) return null;
        Object listening = ReflectionHelpers.getField(ReflectionHelpers.getField(pim, "mConnection"), "mSecureAcceptThread");
        android.bluetooth.BluetoothServerSocket server = listening == null ? null : ReflectionHelpers.getField(listening, "mmServerSocket");
        if (server == null) return null;
        BluetoothSocket socket = ((org.robolectric.shadows.ShadowBluetoothServerSocket) Shadow.extract(server)).deviceConnected(terminal);
        return (ShadowBluetoothSocket) Shadow.extract(socket);
    }

    /**
     * The passenger terminal's end: frames 0x01, JSON, two-character check, 0x04, each
     * acknowledged (0x01 0x06 check 0x04); a "get" answered with the terminal's value (it takes
     * no signatures, its audio is on).
     */
    static final class PimTerminal implements Function<byte[], byte[]> {
        final List<String> commands = new java.util.concurrent.CopyOnWriteArrayList<>();
        private int done;

        static byte[] frame(String payload) {
            byte[] body = ("\u0001" + payload).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            int check = 0;
            for (int i = 0; i < body.length; i++) check = ((check + body[i]) ^ (i + 1)) & 0xff;
            return ("\u0001" + payload + String.format("%02X", check) + "\u0004").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        }

        @Override
        public byte[] apply(byte[] received) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            while (true) {
                int start = done;
                while (start < received.length && received[start] != 0x01) start++;
                int end = start;
                while (end < received.length && received[end] != 0x04) end++;
                if (end >= received.length) break;
                done = end + 1;
                if (received[start + 1] == 0x06 || received[start + 1] == 0x07) continue;
                String json = new String(received, start + 1, end - start - 3, java.nio.charset.StandardCharsets.ISO_8859_1);
                commands.add(json);
                byte[] ack = frame("\u0006");
                answer.write(ack, 0, ack.length);
                if (json.contains("\"cmd\":\"get\"")) {
                    String key = json.contains("signature") ? "signature" : "audio";
                    byte[] value = frame("{\"cmd\":\"get\",\"key\":\"" + key + "\",\"value\":\"" + (key.equals("audio") ? "1" : "0") + "\"}");
                    answer.write(value, 0, value.length);
                }
            }
            return answer.toByteArray();
        }
    }

    /**
     * An ELM327 OBD adapter: each command ends with a carriage return and each answer with the
     * '>' prompt; the reset gives the adapter's name, the other AT commands OK, the speed query
     * (mode 01, PID 0D) 50 km/h.
     */
    static final class ObdAdapter implements Function<byte[], byte[]> {
        private int done;

        @Override
        public byte[] apply(byte[] received) {
            StringBuilder answer = new StringBuilder();
            String text = new String(received, java.nio.charset.StandardCharsets.ISO_8859_1);
            int end;
            while ((end = text.indexOf('\r', done)) >= 0) {
                String command = text.substring(done, end);
                done = end + 1;
                if (command.equals("AT Z")) answer.append("\r\rELM327 v1.5\r\r>");
                else if (command.startsWith("AT")) answer.append("OK\r\r>");
                else if (command.equals("01 0D")) answer.append("41 0D 32 \r\r>");
                else answer.append("?\r\r>");
            }
            return answer.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    /** The receiver's thread the app's GPS runs on now. */
    private Object gpsThread() {
        return ReflectionHelpers.getField(host.activity().GPS(), "mLocationThread");
    }

    /** The phone's end of the meter link once the app has opened it, else null. */
    private ShadowBluetoothSocket meterSocket() {
        belroNexMeterManager manager = belroNexMeterManager.getInstance();
        return manager == null ? null : socketOf(ReflectionHelpers.getField(manager, "mConnection"));
    }

    /**
     * The Galsaren meter's answers (frames STX, code, length, payload, XOR check, ETX): each
     * command acknowledged (0x5a), a status request (0x49) answered with vacant (0x4a).
     */
    static final class GalsarenMeter implements Function<byte[], byte[]> {
        private int done;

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

        @Override
        public byte[] apply(byte[] received) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            while (true) {
                int start = done;
                while (start < received.length && received[start] != 0x02) start++;
                if (start + 3 > received.length) break;
                int end = start + 3 + (received[start + 2] & 0xff) + 2;
                if (end > received.length) break;
                done = end;
                int code = received[start + 1];
                if (code == 0x5a || code == 0x59) continue;
                answer.write(frame(0x5a, ""), 0, 5);
                if (code == 0x49) {
                    byte[] state = frame(0x4a, "001");
                    answer.write(state, 0, state.length);
                }
            }
            return answer.toByteArray();
        }
    }

    /** Home options, Devices, then the device's entry. */
    private void openDevice(String label) throws Exception {
        host.waitForScreen(HomeView.class, 5000);
        host.click("home_options_button");
        option("Devices");
        option(label);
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

    /** Taps the device on the visible Bluetooth picker once it lists it. */
    private void pick(BluetoothDevice device) throws Exception {
        ListView list = (ListView) host.view("bluetooth_devices_list");
        assertTrue(until(() -> list.getAdapter().getCount() > 0, 3000));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (device.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                host.idle();
                return;
            }
        }
        throw new AssertionError(device + " not listed");
    }

    /** A device paired with the phone, as the Bluetooth settings list it. */
    private BluetoothDevice pairedDevice(String address, String name) {
        BluetoothAdapter adapter = ((BluetoothManager) host.application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /**
     * Robolectric hands every dial the same socket, closed for good once the app closes it; a
     * device that comes back is a new link, so the next dial gets a new socket.
     */
    private static void nextDialGetsANewSocket() {
        ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket", null);
    }

    /** The phone's end of a link the app has opened, else null. */
    private static ShadowBluetoothSocket socketOf(ConnectionService<?> connection) {
        Object client = connection == null ? null : connection.getClient();
        if (client == null) return null;
        BluetoothSocket socket = ReflectionHelpers.getField(client, "mSocket");
        return socket == null ? null : (ShadowBluetoothSocket) Shadow.extract(socket);
    }

    /** Starts the device's end once the app's socket is there. */
    private FarEnd farEnd(Callable<ShadowBluetoothSocket> socket, Function<byte[], byte[]> answer, long ms) throws Exception {
        ShadowBluetoothSocket[] found = new ShadowBluetoothSocket[1];
        until(() -> (found[0] = socket.call()) != null, ms);
        if (found[0] == null) throw new AssertionError("no link after " + ms + " ms");
        FarEnd far = new FarEnd(found[0].getOutputStreamSink(), found[0].getInputStreamFeeder(), answer);
        devices.add(far);
        far.start();
        return far;
    }

    private static int statusRequests;

    /** A printer answering each DLE EOT with a status byte: online, paper in. */
    private static byte[] countStatusRequests(byte[] received) {
        int requests = 0;
        for (int i = 0; i + 1 < received.length; i++)
            if (received[i] == 0x10 && received[i + 1] == 0x04) requests++;
        byte[] answer = new byte[Math.max(0, requests - statusRequests)];
        java.util.Arrays.fill(answer, (byte) 0x12);
        statusRequests = requests;
        return answer;
    }

    /**
     * The device's end of a link: one thread reads what the app sends and writes what the answer
     * function gives for everything received so far, and what the test sends.
     */
    static final class FarEnd extends Thread {
        private final InputStream fromApp;
        private final OutputStream toApp;
        private final Function<byte[], byte[]> answer;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final java.util.concurrent.LinkedBlockingQueue<byte[]> outgoing = new java.util.concurrent.LinkedBlockingQueue<>();
        private volatile boolean running = true;

        FarEnd(InputStream fromApp, OutputStream toApp, Function<byte[], byte[]> answer) {
            super("far-end");
            this.fromApp = fromApp;
            this.toApp = toApp;
            this.answer = answer;
        }

        synchronized byte[] received() {
            return received.toByteArray();
        }

        String text() {
            return new String(received(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }

        void send(byte... bytes) {
            outgoing.add(bytes);
        }

        @Override
        public void run() {
            try {
                byte[] buffer = new byte[256];
                while (running) {
                    boolean idle = true;
                    if (fromApp.available() > 0) {
                        int n = fromApp.read(buffer);
                        byte[] all;
                        synchronized (this) {
                            received.write(buffer, 0, n);
                            all = received.toByteArray();
                        }
                        byte[] reply = answer == null ? null : answer.apply(all);
                        if (reply != null && reply.length > 0) {
                            toApp.write(reply);
                            toApp.flush();
                        }
                        idle = false;
                    }
                    byte[] next = outgoing.poll();
                    if (next != null) {
                        toApp.write(next);
                        toApp.flush();
                        idle = false;
                    }
                    if (idle) Thread.sleep(5);
                }
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }

        void finish() {
            running = false;
        }

        /** The device goes away: the app's reads end. */
        void hangUp() throws java.io.IOException {
            running = false;
            toApp.close();
        }
    }

    private String text(int id) {
        View view = host.activity().findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** Turns the main looper, its clock following real time, until the condition holds. */
    static long T0 = System.currentTimeMillis();
    private boolean until(Callable<Boolean> condition, long ms) throws Exception {
        System.out.println("TIMING until " + (System.currentTimeMillis() - T0) + " " + new Throwable().getStackTrace()[1]);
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
