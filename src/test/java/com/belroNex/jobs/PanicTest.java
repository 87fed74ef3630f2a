package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.PanicCancelView;
import com.belroNex.Views.USBSerialDevicesView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dispatch.DispatchServer;

/** J13: the driver's panic, its PIN to cancel, and the silent panic. */
@RunWith(RobolectricTestRunner.class)
public class PanicTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    @Test
    public void thePanicButtonSoundsTheAlarmUntilTheDriversPinCancelsIt() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        assertEquals("PANIC", ((TextView) host.view("home_panic_button")).getText().toString());
        tapPanic();
        PanicCancelView view = host.waitForScreen(PanicCancelView.class, 3000);
        assertTrue(host.waitFor(() -> host.server.panic(7), 3000));
        assertTrue(alarm(view).isPlaying());

        host.click("panic_cancel_button");
        assertEquals(View.VISIBLE, host.view("panic_cancel").getVisibility());
        host.type("panic_cancel_alert_pin", "9999");
        host.click("panic_cancel_ok");
        host.waitFor(() -> false, 500);
        assertTrue(host.visibleScreen() instanceof PanicCancelView);
        assertTrue(host.server.panic(7));
        assertTrue(alarm(view).isPlaying());
        assertTrue(host.view("panic_cancel_ok").isEnabled());

        host.type("panic_cancel_alert_pin", "1234");
        host.click("panic_cancel_ok");
        assertTrue(host.waitFor(() -> !host.server.panic(7), 3000));
        assertNotNull(host.waitForScreen(HomeView.class, 3000));
        assertNull(alarm(view));
        assertEquals("0", host.server.events("/drivers/7").get(host.server.events("/drivers/7").size() - 1).param("panic"));
    }

    /** Once the office has the panic, the home panic button reads as sent behind the alarm screen. */
    @Test
    public void aConfirmedPanicMarksTheHomePanicButtonAsSent() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        tapPanic();
        host.waitForScreen(PanicCancelView.class, 3000);
        assertTrue(host.waitFor(() -> host.server.panic(7), 3000));
        assertTrue(panicLabel(), host.waitFor(() -> "PANIC (sent)".equals(panicLabel()), 3000));
    }

    @Test
    public void aSilentPanicReportsWithoutAScreenAndThePinStillCancelsIt() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "silent_panic", 1);
        host.startLoggedIn();
        tapPanic();
        assertTrue(host.waitFor(() -> host.server.panic(7), 3000));
        assertTrue(host.waitFor(() -> "PANIC (sent)".equals(panicLabel()), 3000));
        assertTrue(host.visibleScreen() instanceof HomeView);

        // the driver may leave the prompt without the PIN; the panic stays on
        tapPanic();
        host.waitForScreen(PanicCancelView.class, 3000);
        host.click("panic_cancel_button");
        assertNotNull(host.waitForScreen(HomeView.class, 3000));
        assertTrue(host.server.panic(7));

        tapPanic();
        PanicCancelView view = host.waitForScreen(PanicCancelView.class, 3000);
        assertEquals(View.VISIBLE, host.view("panic_cancel").getVisibility());
        assertNull(alarm(view));
        host.type("panic_cancel_alert_pin", "1234");
        host.click("panic_cancel_ok");
        assertTrue(host.waitFor(() -> !host.server.panic(7), 3000));
        assertTrue(host.waitFor(() -> "PANIC".equals(panicLabel()), 3000));
        assertNotNull(host.waitForScreen(HomeView.class, 3000));
    }

    @Test
    public void aPanicOnlyTheOfficeMayCancelShowsNothingAndEndsWithTheOffice() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "silent_panic", 2);
        host.server.setValue("config", "offline_sync_delay", 2000);
        host.startLoggedIn();
        tapPanic();
        assertTrue(host.waitFor(() -> host.server.panic(7), 3000));
        assertTrue(host.waitFor(() -> "PANIC (sent)".equals(panicLabel()), 3000));
        tapPanic();
        host.waitFor(() -> false, 500);
        assertTrue(host.visibleScreen() instanceof HomeView);
        assertEquals(1, panicPosts("1"));

        host.server.clearPanic(7);
        assertTrue(host.waitFor(() -> "PANIC".equals(panicLabel()), 6000));
        assertEquals(0, panicPosts("0"));
    }

    @Test
    @Config(shadows = SensorLink.class)
    public void theVerifeyeSensorReportsAPanicFromItsLineAtMostOnceInTwoMinutes() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "sensors", "VERIFEYE");
        SensorLink.lines = 0;
        SensorLink.sent.clear();
        UsbManager usb = host.application.getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(sensor(), true);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");

        // the app asks which USB device is the sensor
        host.waitForScreen(USBSerialDevicesView.class, 10000);
        ListView devices = (ListView) host.view("usbserial_devices_list");
        assertTrue(host.waitFor(() -> devices.getAdapter().getCount() == 1, 3000));
        devices.performItemClick(null, 0, 0);
        host.idle();
        // connected: the app sends the sensor its start command (0x60)
        assertTrue(host.waitFor(() -> SensorLink.received().startsWith("02 01 60 00"), 5000));
        assertFalse(host.server.panic(7));

        SensorLink.lines = 0x80;
        assertTrue(host.waitFor(() -> host.server.panic(7), 3000));
        SensorLink.lines = 0;
        host.waitFor(() -> false, 300);
        SensorLink.lines = 0x80;
        host.waitFor(() -> false, 500);
        assertEquals(1, panicPosts("1"));
    }

    /** An FTDI serial chip (vendor 0x0403) with one interface and its bulk endpoints in and out. */
    private static UsbDevice sensor() {
        UsbInterface serial = new UsbInterface(0, 0, "serial", 0xFF, 0xFF, 0xFF);
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 45);
        configuration.setInterfaces(new Parcelable[] {serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "Verifeye sensor", "6.00",
                new UsbConfiguration[] {configuration}, "VF0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "VF0001";
                    }
                });
    }

    /**
     * The Verifeye sensor on the other end of the cable: its FTDI chip answers each bulk read after
     * its latency with the modem and line status bytes; its panic button raises a modem line.
     */
    @Implements(UsbDeviceConnection.class)
    public static class SensorLink extends ShadowUsbDeviceConnection {
        static volatile int lines;
        static final List<byte[]> sent = new CopyOnWriteArrayList<>();

        /** What the app wrote to the sensor, in hex. */
        static String received() {
            StringBuilder hex = new StringBuilder();
            for (byte[] b : sent) {
                for (byte x : b) hex.append(hex.length() > 0 ? " " : "").append(String.format("%02x", x & 0xff));
            }
            return hex.toString();
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                sent.add(Arrays.copyOf(buffer, length));
                return length;
            }
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                return -1;
            }
            buffer[0] = (byte) (0x01 | lines);
            buffer[1] = 0x60;
            return 2;
        }
    }

    private int panicPosts(String value) {
        int n = 0;
        for (DispatchServer.Event e : host.server.events("/drivers/7")) {
            if (e.method.equals("POST") && value.equals(e.form.get("panic"))) n++;
        }
        return n;
    }

    private void tapPanic() {
        for (int i = 0; i < 3; i++) host.click("home_panic_button");
    }

    private String panicLabel() {
        return ((TextView) host.view("home_panic_button")).getText().toString();
    }

    private static MediaPlayer alarm(PanicCancelView view) {
        return ReflectionHelpers.getField(view, "mMediaPlayer");
    }
}
