package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;

import com.belroNex.AppHost;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.BluetoothDevicesView;
import com.belroNex.Views.CardReaderView;
import com.belroNex.Views.GPSSettingsView;
import com.belroNex.Views.OBDSettingsView;
import com.belroNex.Views.PrinterView;
import com.belroNex.Views.RooflightSettingsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * J16, device setup, from the program's start against the dispatch stand-in: Home options,
 * Devices, then each device's settings screen; the device is picked on the Bluetooth picker and
 * answers through Robolectric's Bluetooth socket (the far ends are in DeviceTestBase), or, for
 * the GPS, through its location shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest extends DeviceTestBase {

    @Test
    public void printerIsPickedConnectedAndPrintsTheTestPage() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "menu_printer", 1);
        BluetoothDevice printer = pairedDevice("00:11:22:33:44:66", "PRINTER 58");
        host.startLoggedIn();
        openDevice("Printer");
        host.waitForScreen(PrinterView.class, 3000);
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
                new EscposPrinter(), 5000);
        // a compliant printer is asked its status (DLE EOT 2) first, and is ready once it answers
        assertTrue(until(() -> host.activity().isPrinterConnected(), 5000));
        assertTrue(far.text().startsWith("\u0010\u0004\u0002"));
        assertEquals("00:11:22:33:44:66", belroNexDriverPreference.getInstance().getPrinter());
        assertEquals(com.belroNex.Util.print.PrinterType.EPSON, belroNexDriverPreference.getInstance().getPrinterType());

        openDevice("Printer");
        host.waitForScreen(PrinterView.class, 3000);
        assertTrue(until(() -> text(R.id.printer_printer_connect).equals("Disconnect") && host.view("printer_print_test").isEnabled(), 3000));
        assertEquals("00:11:22:33:44:66", text(R.id.printer_printer_select));

        // the test page: its status asked, reset and code page, the lines (the title centred,
        // double height and bold), the cut, then the status asked again to learn how it went
        host.click("printer_print_test");
        assertTrue(until(() -> far.text().endsWith("\u001dVA\u0000\u0010\u0004\u0002"), 5000));
        String page = far.text();
        assertTrue(page, page.startsWith("\u0010\u0004\u0002\u0010\u0004\u0002\u001b@\u001bt\u0010\u001ba\u0001\u001d!\u0001\u001b-\u0000\u001bE\u0001Example Cab Co\n"));
        assertTrue(page, page.contains("\u001ba\u0001\u001d!\u0000\u001b-\u0000\u001bE\u0000No of Hirings                  1\n"));

        // the driver's copy choice is kept; unticking the printer forgets it
        host.view("printer_print_driver_copy").performClick();
        assertTrue(belroNexDriverPreference.getInstance().getPrintDriverCopy());
        host.view("printer_printer_select").performClick();
        host.idle();
        assertEquals(null, belroNexDriverPreference.getInstance().getPrinter());
        assertTrue(until(() -> "Select a printer".equals(text(R.id.printer_printer_select)) && !host.view("printer_print_test").isEnabled(), 3000));
    }

    @Test
    public void thePrinterPickerLeavesOutTheBluetoothMeter() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "menu_printer", 1);
        host.server.setValue("config", "meter_type", "Galsaren");
        BluetoothDevice meter = pairedDevice("00:11:22:33:44:55", "GALSAREN 1");
        BluetoothDevice printer = pairedDevice("00:11:22:33:44:66", "PRINTER 58");
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");
        host.waitForScreen(BluetoothDevicesView.class, 10000);
        pick(meter);
        assertTrue(until(() -> meter.getAddress().equals(belroNexDriverPreference.getInstance().getMeterAddress("Galsaren")), 5000));

        openDevice("Printer");
        host.waitForScreen(PrinterView.class, 3000);
        host.view("printer_printer_select").performClick();
        host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.print_selector_compliant).performClick();
        host.idle();
        host.waitForScreen(BluetoothDevicesView.class, 5000);
        android.widget.ListView devices = (android.widget.ListView) host.view("bluetooth_devices_list");
        assertTrue(until(() -> devices.getAdapter().getCount() > 0, 3000));
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals(printer, devices.getAdapter().getItem(0));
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
    public void cardReaderModelAndDeviceArePickedAndItsTestWaitsForACard() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "payments_mjm_enabled", 1);
        BluetoothDevice reader = pairedDevice("00:11:22:33:44:BB", "TC10-0042");
        host.startLoggedIn();
        openDevice("Card reader");
        host.waitForScreen(CardReaderView.class, 3000);
        android.widget.Spinner readers = (android.widget.Spinner) host.view("cardreader_settings_reader");
        assertEquals("None", readers.getSelectedItem());
        assertEquals(View.GONE, host.view("cardreader_settings_test_button").getVisibility());

        // the TC10 model: its device is picked from the paired ones
        readers.setSelection(2);
        host.waitForScreen(BluetoothDevicesView.class, 5000);
        assertEquals("Select the TC10 device", text(R.id.bluetooth_devices_title));
        pick(reader);
        openDevice("Card reader");
        host.waitForScreen(CardReaderView.class, 3000);
        assertTrue(until(() -> "00:11:22:33:44:BB".equals(text(R.id.cardreader_settings_reader_name)), 3000));
        assertEquals("TC10", ((android.widget.Spinner) host.view("cardreader_settings_reader")).getSelectedItem());

        // the test transaction connects to the reader and waits for the card
        host.click("cardreader_settings_test_button");
        assertTrue(until(() -> "Swipe, insert or tap the card".equals(text(R.id.cardreader_settings_reader_status)), 8000));
    }
}
