package com.belroNex.jobs;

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
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.Connection.BluetoothBaseConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Generic.GenericBluetoothConnectionService;
import com.belroNex.Util.Devices.Yelo.YeloBluetoothConnectionService;
import com.belroNex.Util.IDistanceProvider;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.payment.PaymentDevice;
import com.belroNex.Views.HomeView;

import org.junit.After;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * What the device setup tests (J16) share: the steps through Home options and Devices, the
 * Bluetooth and USB pickers, and the far ends of the devices' links, each a small model of the
 * device answering what the app sends. The app is ended after each test as Android ends it
 * (AppHost.end), and its device links and their singletons with it, as the end of the process would.
 */
public abstract class DeviceTestBase {

    protected AppHost host;
    private final List<FarEnd> devices = new ArrayList<>();

    @After
    public void endTheApp() throws Exception {
        for (FarEnd device : devices) device.finish();
        List<ConnectionService<?>> links = openLinks();
        if (host != null) host.end(true);
        endLinks(links);
    }

    /**
     * The links the app leaves open when it ends: printer, OBD adapter, status controller and
     * roof light.
     */
    private List<ConnectionService<?>> openLinks() {
        List<ConnectionService<?>> links = new ArrayList<>();
        if (host == null || host.controller == null) return links;
        Object printer = ReflectionHelpers.getField(host.activity(), "mPrinter");
        if (printer != null) links.add(ReflectionHelpers.getField(printer, "mConnection"));
        IDistanceProvider distance = ReflectionHelpers.getField(host.activity(), "mDistanceProvider");
        if (distance != null) links.add(distance.getConnectionService());
        if (host.activity().getStatusProvider() != null)
            links.add(ReflectionHelpers.getField(host.activity().getStatusProvider(), "mConnection"));
        links.add(ReflectionHelpers.getStaticField(YeloBluetoothConnectionService.class, "mInstance"));
        links.add(ReflectionHelpers.getStaticField(GenericBluetoothConnectionService.class, "mInstance"));
        return links;
    }

    /**
     * Stops those links (each stop takes a second, so together) and drops the singletons the
     * process would take with it.
     */
    private static void endLinks(List<ConnectionService<?>> links) throws InterruptedException {
        List<Thread> stops = new ArrayList<>();
        java.util.Set<ConnectionService<?>> stopped = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (ConnectionService<?> link : links) {
            if (link == null || !stopped.add(link)) continue;
            Thread stop = new Thread(() -> {
                try {
                    link.stop();
                } catch (RuntimeException ignored) {
                    // its activity is gone already
                }
            });
            stop.start();
            stops.add(stop);
        }
        for (Thread stop : stops) stop.join(5000);
        ReflectionHelpers.setStaticField(YeloBluetoothConnectionService.class, "mInstance", null);
        ReflectionHelpers.setStaticField(GenericBluetoothConnectionService.class, "mInstance", null);
        java.util.Map<?, ?> connected = ReflectionHelpers.getStaticField(BluetoothBaseConnectionService.class, "mConnectedDevices");
        synchronized (connected) {
            connected.clear();
        }
        // the service's stop leaves the meter's listener lists null, as the process end would
        // make them anew
        ReflectionHelpers.setStaticField(belroNexMeterManager.class, "mListeners", new java.util.concurrent.ConcurrentLinkedQueue<>());
        ReflectionHelpers.setStaticField(belroNexMeterManager.class, "mCallListeners", new java.util.concurrent.ConcurrentLinkedQueue<>());
        PIMManager.clearInstance();
        ReflectionHelpers.setStaticField(PaymentDevice.class, "mInstance", null);
        ReflectionHelpers.setStaticField(com.mobile.pos.lib.blue.BlueManager.class, "instance", null);
        FtdiChip.reset();
    }

    /** The payment reader's pairing steps. */
    android.support.v4.view.ViewPager pager() {
        return (android.support.v4.view.ViewPager) host.view("payworks_device_pairing_pager");
    }

    /** An FTDI FT232R USB-serial adapter with its bulk endpoints in and out. */
    static android.hardware.usb.UsbDevice ftdiDevice(String name) {
        android.hardware.usb.UsbInterface serial = new android.hardware.usb.UsbInterface(0, 0, "FT232R", 0xff, 0xff, 0xff);
        serial.setEndpoints(new android.os.Parcelable[]{
                new android.hardware.usb.UsbEndpoint(0x81, android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new android.hardware.usb.UsbEndpoint(0x02, android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        android.hardware.usb.UsbConfiguration configuration = new android.hardware.usb.UsbConfiguration(1, "FT232R", 0x80, 45);
        configuration.setInterfaces(new android.os.Parcelable[]{serial});
        return new android.hardware.usb.UsbDevice.Builder(name, 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART", "6.00",
                new android.hardware.usb.UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "FT0042";
                    }
                });
    }

    /**
     * The FTDI chip's side of the USB link: Robolectric's connection only takes bulk data out, so
     * this one also answers bulk reads on the IN endpoint as the chip does, each packet led by its
     * two status bytes, and hands what the app writes to the device behind it.
     */
    @org.robolectric.annotation.Implements(android.hardware.usb.UsbDeviceConnection.class)
    public static class FtdiChip extends org.robolectric.shadows.ShadowUsbDeviceConnection {
        static volatile Function<byte[], byte[]> answer;
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        static final java.util.concurrent.LinkedBlockingQueue<Byte> pending = new java.util.concurrent.LinkedBlockingQueue<>();
        /** The vendor requests the app sent the chip: request, value, index. */
        static final List<int[]> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

        static void reset() {
            answer = null;
            synchronized (written) {
                written.reset();
            }
            pending.clear();
            requests.clear();
        }

        @org.robolectric.annotation.Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            requests.add(new int[]{request, value, index});
            return length;
        }

        @org.robolectric.annotation.Implementation
        protected int bulkTransfer(android.hardware.usb.UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @org.robolectric.annotation.Implementation
        protected int bulkTransfer(android.hardware.usb.UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
                byte[] all;
                synchronized (written) {
                    written.write(buffer, offset, length);
                    all = written.toByteArray();
                }
                Function<byte[], byte[]> device = answer;
                if (device != null)
                    for (byte b : device.apply(all)) pending.add(b);
                return length;
            }
            // one packet: the modem and line status, then what the device has sent (the chip
            // answers at least every 16 ms)
            buffer[offset] = 0x01;
            buffer[offset + 1] = 0x60;
            int n = 2;
            try {
                Byte b = pending.poll(16, java.util.concurrent.TimeUnit.MILLISECONDS);
                while (b != null && n < Math.min(length, endpoint.getMaxPacketSize())) {
                    buffer[offset + n++] = b;
                    b = n < Math.min(length, endpoint.getMaxPacketSize()) ? pending.poll() : null;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return n;
        }
    }

    /** The terminal dials the phone's listening PIM service; null while the phone is not listening. */
    ShadowBluetoothSocket dialIn(BluetoothDevice terminal) {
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
     * no signatures, its audio is on); a passenger's payment sent as the terminal's own frame.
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

        /** The passenger pays on the terminal: its payment command, framed, goes to the phone. */
        void pay(FarEnd far, String payment) {
            far.send(frame(payment));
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
    Object gpsThread() {
        return ReflectionHelpers.getField(host.activity().GPS(), "mLocationThread");
    }

    /** The phone's end of the meter link once the app has opened it, else null. */
    ShadowBluetoothSocket meterSocket() {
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
    void openDevice(String label) throws Exception {
        host.waitForScreen(HomeView.class, 5000);
        host.click("home_options_button");
        option("Devices");
        option(label);
    }

    /** Taps the option with this label on the visible options grid. */
    void option(String label) {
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
    void pick(BluetoothDevice device) throws Exception {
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
    BluetoothDevice pairedDevice(String address, String name) {
        return host.pairedDevice(address, name);
    }

    /**
     * Robolectric hands every dial the same socket, closed for good once the app closes it; a
     * device that comes back is a new link, so the next dial gets a new socket.
     */
    static void nextDialGetsANewSocket() {
        ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket", null);
    }

    /** The phone's end of a link the app has opened, else null. */
    static ShadowBluetoothSocket socketOf(ConnectionService<?> connection) {
        Object client = connection == null ? null : connection.getClient();
        if (client == null) return null;
        BluetoothSocket socket = ReflectionHelpers.getField(client, "mSocket");
        return socket == null ? null : (ShadowBluetoothSocket) Shadow.extract(socket);
    }

    /** Starts the device's end once the app's socket is there. */
    FarEnd farEnd(Callable<ShadowBluetoothSocket> socket, Function<byte[], byte[]> answer, long ms) throws Exception {
        ShadowBluetoothSocket[] found = new ShadowBluetoothSocket[1];
        until(() -> (found[0] = socket.call()) != null, ms);
        if (found[0] == null) throw new AssertionError("no link after " + ms + " ms");
        FarEnd far = new FarEnd(found[0].getOutputStreamSink(), found[0].getInputStreamFeeder(), answer);
        devices.add(far);
        far.start();
        return far;
    }

    /**
     * An ESC/POS receipt printer: it prints what it is sent and answers each status request
     * (DLE EOT n) with one status byte, here online with paper (0x12).
     */
    static final class EscposPrinter implements Function<byte[], byte[]> {
        private int done;

        @Override
        public byte[] apply(byte[] received) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            for (; done + 2 < received.length; done++)
                if (received[done] == 0x10 && received[done + 1] == 0x04) answer.write(0x12);
            return answer.toByteArray();
        }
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

    String text(int id) {
        View view = host.activity().findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** Turns the main looper, its clock following real time, until the condition holds. */
    boolean until(Callable<Boolean> condition, long ms) throws Exception {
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
