package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.widget.ListView;

import com.belroNex.AppHost;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Views.ActiveBookingMeterView;
import com.belroNex.Views.BluetoothDevicesView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import dispatch.DispatchServer;

/**
 * J10, hardware meters, from the program's start against the dispatch stand-in: the meter type
 * the office pushes, the meter the driver picks among the paired Bluetooth devices, and a
 * Galsaren meter fed its protocol that hires, meters and ends a street job.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterDevicesTest extends MeterTestBase {

    @Test
    public void galsarenMeterOverBluetoothHiresMetersTheFareAndEndsTheJob() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "meter_type", "Galsaren");
        // the driver is offline until the meter hires: the app's checks with the office come every
        // second, so a check answered as offline just before the street job does not hold the fare back
        host.server.setValue("config", "offline_sync_delay", 1000);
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
        assertTrue(until(() -> host.server.events().stream().anyMatch(e -> "12.5".equals(e.query.get("mpf"))), 20000));

        // the trip ends: vacant, the app fetches the trip from the meter and pays its fare
        meter.send(0x41, "00" + "01250" + "0100" + "0000");
        assertTrue(until(() -> meter.received.contains(0x44), 5000));
        assertTrue(until(() -> !host.server.events("/process").isEmpty(), 15000));
        DispatchServer.Event paid = last("/process");
        assertEquals("1250", paid.param("meter"));
    }

    @Test
    public void eachBluetoothMeterTypeConnectsToTheMeterTheDriverPicks() throws Exception {
        String[] types = { "Pulsar", "Digitax", "Generic", "Yelo", "Verifone", "GalsarenOld", "Curb" };
        host = new AppHost(0);
        host.server.setValue("config", "meter_type", types[0]);
        // an offline driver's app checks with the office every second here, so each push lands soon
        host.server.setValue("config", "offline_sync_delay", 1000);
        // one paired meter of each type (the older Galsaren link wants its maker's name)
        List<BluetoothDevice> paired = new java.util.ArrayList<>();
        for (int i = 0; i < types.length; i++)
            paired.add(pairedDevice("00:11:22:33:44:7" + i, "GALSAREN " + types[i]));
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");
        List<String> connected = new java.util.ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            BluetoothDevice device = paired.get(i);
            // the office pushes the meter type; the app loads that meter and looks for its device
            host.server.setValue("config", "meter_type", type);
            assertTrue(type, until(() -> belroNexMeterManager.getInstance() != null
                    && type.equals(belroNexMeterManager.getInstance().getProvider())
                    && host.visibleScreen() instanceof BluetoothDevicesView, 10000));
            ListView devices = (ListView) host.visibleScreen().findViewById(R.id.bluetooth_devices_list);
            assertTrue(type, until(() -> devices.getAdapter().getCount() == types.length, 3000));
            int position = 0;
            while (!device.equals(devices.getAdapter().getItem(position))) position++;
            devices.performItemClick(devices.getAdapter().getView(position, null, devices), position, position);
            host.idle();
            if (type.equals("Pulsar")) {
                // this meter counts as connected once it has named itself on the link
                BluetoothSocket socket = awaitValue(() -> {
                    Object service = ReflectionHelpers.getField(belroNexMeterManager.getInstance(), "mBluetoothMeterService");
                    Object thread = ReflectionHelpers.getField(service, "mConnectedThread");
                    return thread == null ? null : (BluetoothSocket) ReflectionHelpers.getField(thread, "bSocket");
                }, 5000);
                ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder().write("|ID 0042\r".getBytes());
            }
            if (until(() -> belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED, 5000))
                connected.add(type);
            // and remembers the device for the next start
            String name = belroNexMeterManager.getInstance().getName();
            assertTrue(type, until(() -> device.getAddress().equals(com.belroNex.Driver.belroNexDriverPreference.getInstance().getMeterAddress(name)), 3000));
        }
        assertEquals(java.util.Arrays.asList(types), connected);
    }

    @Test
    public void withBluetoothOffTheDriverIsAskedToSwitchItOnAndThenPicksTheMeter() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "meter_type", "Pulsar");
        pairedDevice("00:11:22:33:44:70", "GALSAREN Pulsar");
        BluetoothAdapter adapter = ((BluetoothManager) host.application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");

        // the phone asks the driver to switch Bluetooth on; once it is on, the paired meters are offered
        ShadowActivity.IntentForResult ask = awaitValue(() -> {
            ShadowActivity.IntentForResult started = shadowOf(host.activity()).getNextStartedActivityForResult();
            return started != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction()) ? started : null;
        }, 10000);
        shadowOf(adapter).setEnabled(true);
        shadowOf(host.activity()).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(until(() -> host.visibleScreen() instanceof BluetoothDevicesView, 5000));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private GalsarenMeter meter;

    @After
    public void stopMeter() {
        if (meter != null) meter.finish();
    }

    /** A meter paired with the phone, as the Bluetooth settings list it. */
    private BluetoothDevice pairedDevice(String address, String name) {
        return host.pairedDevice(address, name);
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
}
