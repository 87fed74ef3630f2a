package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.widget.ListView;

import com.belroNex.AppHost;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Views.ActiveBookingMeterView;
import com.belroNex.Views.BluetoothDevicesView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.MeterSettingsView;
import com.belroNex.Views.OfflineView;
import com.belroNex.Views.PIMSettingsView;
import com.belroNex.Views.PayworksDevicePairingView;
import com.belroNex.Views.RooflightSettingsView;
import com.belroNex.Views.USBSerialDevicesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;

/**
 * J16, the devices the app connects from its start as the company's pushed settings name them:
 * the meter (Bluetooth, mandatory, and USB), the status controller with its roof light, the
 * passenger terminal (PIM) and the card-payment reader's pairing; what the driver sees when one
 * drops, and what the office records.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest extends DeviceTestBase {

    @Test
    public void mandatoryMeterIsPickedSavedAndItsDropTakesTheDriverOffline() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "meter_type", "Galsaren");
        // the company's meter is mandatory (meter_enabled 2)
        host.server.setValue("config", "meter_enabled", 2);
        host.server.setValue("client_config", "meter_disconnect_enabled", 1);
        host.server.withdrawOffer(55);
        host.server.withdrawOffer(56);
        BluetoothDevice meter = pairedDevice("00:11:22:33:44:55", "GALSAREN 1");
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");

        // the pushed meter type has no address yet: the driver picks it from the paired devices,
        // and without it the app can only be left
        host.waitForScreen(BluetoothDevicesView.class, 10000);
        assertEquals("Select the Galsaren device", text(R.id.bluetooth_devices_title));
        assertEquals("Exit", text(R.id.bluetooth_devices_back_button));
        pick(meter);
        FarEnd far = farEnd(this::meterSocket, new GalsarenMeter(), 5000);
        assertTrue(until(() -> belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED
                && "00:11:22:33:44:55".equals(belroNexDriverPreference.getInstance().getMeterAddress("Galsaren")), 5000));

        openDevice("Meter");
        host.waitForScreen(MeterSettingsView.class, 3000);
        assertEquals("Connected", text(R.id.meter_settings_status));
        assertEquals("Disconnect", text(R.id.meter_settings_connect));
        host.click("meter_settings_home_button");
        host.waitForScreen(HomeView.class, 3000);
        host.click("home_available_button");
        assertTrue(until(() -> host.server.driverStatus(7) == 1, 5000));

        // the meter drops: the notice shows it, the driver is taken offline (short break), and
        // the app dials the saved meter again
        ShadowBluetoothSocket first = meterSocket();
        far.hangUp();
        nextDialGetsANewSocket();
        assertTrue(until(() -> "Disconnected".equals(text(R.id.device_disconnected_status)), 5000));
        assertEquals("Device: Galsaren", text(R.id.device_disconnected_device));
        assertTrue(until(() -> host.server.driverStatus(7) == 3 && host.server.driverReason(7) == 2, 5000));
        farEnd(() -> meterSocket() != first ? meterSocket() : null, new GalsarenMeter(), 8000);
        assertTrue(until(() -> host.activity().findViewById(R.id.device_disconnected_status) == null, 5000));

        // forgetting the meter clears its address and asks for the device again
        openDevice("Meter");
        host.waitForScreen(MeterSettingsView.class, 3000);
        host.click("meter_settings_clear");
        host.waitForScreen(BluetoothDevicesView.class, 8000);
        assertEquals(null, belroNexDriverPreference.getInstance().getMeterAddress("Galsaren"));
    }

    @Test
    @Config(shadows = FtdiChip.class)
    public void usbMeterIsPickedFromTheAttachedSerialDevicesAndAnswers() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "meter_type", "Galsaren@USB");
        FtdiChip.answer = new GalsarenMeter();
        android.hardware.usb.UsbManager usb = (android.hardware.usb.UsbManager) host.application.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(ftdiDevice("/dev/bus/usb/001/002"), true);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");

        // the USB meter has no device saved yet: the attached serial devices are offered
        host.waitForScreen(USBSerialDevicesView.class, 10000);
        assertEquals("Select the Galsaren device", text(R.id.usbserial_devices_title));
        ListView list = (ListView) host.view("usbserial_devices_list");
        assertTrue(until(() -> list.getAdapter().getCount() == 1, 3000));
        assertTrue(AppHost.texts(list.getAdapter().getView(0, null, list)).contains("FT232R USB UART"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.idle();

        // the chip is set up (9600 8N1) and the meter answers the status request: vacant
        assertTrue(until(() -> belroNexMeterManager.getInstance().getState() == belroNexMeterState.VACANT, 8000));
        assertEquals("/dev/bus/usb/001/002", belroNexDriverPreference.getInstance().getMeterAddress("Galsaren"));
        // reset, 9600 baud (divisor 312 4/8), 8 data bits no parity one stop bit, no handshake, DTR and RTS up
        List<String> setup = new ArrayList<>();
        for (int[] r : FtdiChip.requests) setup.add(r[0] + ":" + Integer.toHexString(r[1]));
        assertEquals("[0:0, 3:4138, 4:8, 2:0, 1:303]", setup.subList(0, 5).toString());
        openDevice("Meter");
        host.waitForScreen(MeterSettingsView.class, 3000);
        assertEquals("Connected", text(R.id.meter_settings_status));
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
        // the driver picks it once the app has the office's answer that she is offline (the link
        // only takes a driver online whom the app knows to be offline)
        assertTrue(until(() -> host.activity().isOffline(), 15000));
        pick(controller);
        FarEnd far = farEnd(() -> socketOf(ReflectionHelpers.getField(host.activity().getRooflight(), "mConnection")), null, 5000);

        // the controller's link takes the offline driver online, and the light is switched on
        assertTrue(until(() -> host.server.driverStatus(7) == 1, 15000));
        assertTrue(until(() -> far.text().endsWith("1"), 15000));
        assertEquals("00:11:22:33:44:77", belroNexDriverPreference.getInstance().getRooflight());

        // the controller reports the taxi taken (0x30): a short break, and the light goes off
        far.send((byte) 0x30);
        assertTrue(until(() -> host.server.driverStatus(7) == 3 && host.server.driverReason(7) == 2, 15000));
        assertTrue(until(() -> far.text().endsWith("0"), 15000));
        // free again (0x33): back online, light on
        far.send((byte) 0x33);
        assertTrue(until(() -> host.server.driverStatus(7) == 1 && far.text().endsWith("1"), 15000));

        openDevice("Roof light");
        host.waitForScreen(RooflightSettingsView.class, 3000);
        assertEquals("Connected", text(R.id.rooflight_settings_status));

        // the controller goes away: the driver is taken offline (short break)
        far.hangUp();
        assertTrue(until(() -> host.server.driverStatus(7) == 3 && host.server.driverReason(7) == 2, 15000));
        assertTrue(until(() -> "Connecting...".equals(text(R.id.rooflight_settings_status)), 15000));
    }

    @Test
    public void aControllerSetToStartStreetJobsHiresTheTaxiWhenTaken() throws Exception {
        host = new AppHost(0);
        // a Galsaren status controller whose "taken" starts a street job (action 1)
        host.server.setValue("config", "status_control", "Galsaren");
        host.server.setValue("config", "status_control_action", 1);
        host.server.withdrawOffer(55);
        host.server.withdrawOffer(56);
        BluetoothDevice controller = pairedDevice("00:11:22:33:44:DD", "STATUS CONTROLLER");
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");
        host.waitForScreen(BluetoothDevicesView.class, 10000);
        assertTrue(until(() -> host.activity().isOffline(), 15000));
        pick(controller);
        FarEnd far = farEnd(() -> socketOf(ReflectionHelpers.getField(host.activity().getStatusProvider(), "mConnection")), null, 5000);
        assertTrue(until(() -> host.server.driverStatus(7) == 1, 15000));
        assertEquals("00:11:22:33:44:DD", belroNexDriverPreference.getInstance().getStatusProvider());

        // a passenger gets in: the app opens a street job (metered) instead of going on a break
        far.send((byte) '0');
        assertTrue(until(() -> host.server.events().stream().anyMatch(e -> e.path.equals("/drivers/7/booking")), 5000));
        assertTrue(until(() -> host.server.driverStatus(7) == 2, 5000));
        host.waitForScreen(ActiveBookingMeterView.class, 15000);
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
        assertTrue(until(() -> pim.commands.stream().anyMatch(c -> c.startsWith("{\"cmd\":\"status\",\"status\":1,") && c.contains("\"driver_ref\":\"D7\"")), 5000));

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

    @Test
    public void aMeteredJobPaidByCardOnThePassengerTerminalIsProcessedByTheOffice() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "pim_type", "belroNex");
        BluetoothDevice terminal = pairedDevice("00:11:22:33:44:AA", "PIM 7");
        host.startLoggedIn();
        PimTerminal pim = new PimTerminal();
        FarEnd far = farEnd(() -> dialIn(terminal), pim, 5000);
        assertTrue(until(() -> pim.commands.stream().anyMatch(c -> c.startsWith("{\"cmd\":\"status\",\"status\":1,")), 5000));

        // a street hire on the app's meter, stopped: the terminal is told the job is at its
        // payment and gets the fare with the payment to take
        host.click("home_unavailable_button");
        host.waitForScreen(OfflineView.class, 5000);
        host.click("offline_hired");
        host.waitForScreen(ActiveBookingMeterView.class, 5000);
        assertTrue(until(() -> host.view("active_booking_meter_madecontact_button").isEnabled(), 5000));
        host.click("active_booking_meter_madecontact_button");
        assertTrue(until(() -> pim.commands.contains("{\"cmd\":\"meter\",\"status\":\"PAYMENT\",\"job_id\":\"1001\"}"), 5000));
        assertTrue(until(() -> pim.commands.stream().anyMatch(c -> c.startsWith("{\"cmd\":\"data\",\"price\":7,")), 5000));
        String data = pim.commands.stream().filter(c -> c.startsWith("{\"cmd\":\"data\"")).findFirst().get();
        int paymentId = new org.json.JSONObject(data).getInt("payment_id");

        // the passenger pays it by card with a tip: the office processes the metered fare with the
        // terminal's tip and card, the job is completed and the terminal is vacant again
        pim.pay(far, "{\"cmd\":\"payment\",\"payment_id\":" + paymentId + ",\"type\":\"CARD\",\"total\":8.5,\"tip\":1.5,"
                + "\"order_id\":\"T-88\",\"card\":{\"number\":\"************4242\",\"expiry\":\"12/29\",\"auth_code\":\"AC123\"}}");
        assertTrue(until(() -> !host.server.events("/payments/" + paymentId + "/process").isEmpty(), 10000));
        DispatchServer.Event paid = host.server.events("/payments/" + paymentId + "/process").get(0);
        assertEquals("700", paid.param("meter"));
        assertEquals("150", paid.param("tip"));
        assertEquals("SoftMeter", paid.param("fare_source"));
        assertEquals("************4242", paid.param("cc_number"));
        assertEquals("12", paid.param("cc_expmonth"));
        assertEquals("29", paid.param("cc_expyear"));
        assertEquals("{\"order_id\":\"T-88\",\"authcode\":\"AC123\"}", paid.param("cc_data"));
        com.google.gson.JsonObject payment = host.server.payments().stream().filter(p -> p.get("id").getAsInt() == paymentId).findFirst().get();
        assertEquals("PROCESSED", payment.get("status").getAsString());
        assertEquals(8.5, payment.get("total").getAsDouble(), 0.001);
        assertTrue(until(() -> "COMPLETED".equals(host.server.bookingStatus(payment.get("booking_id").getAsInt())), 5000));
        assertTrue(until(() -> pim.commands.stream().anyMatch(c -> c.startsWith("{\"cmd\":\"meter\",\"status\":\"VACANT\"")), 5000));
    }

    @Test
    public void paymentReaderIsFoundPairedAndKeptForTheCompanysCardPayments() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "payment_device", "PAYWORKS");
        BluetoothAdapter adapter = ((BluetoothManager) host.application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:CC");
        shadowOf(reader).setName("Miura 062");
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");

        // the company's card reader is not paired yet: the pairing steps show
        host.waitForScreen(PayworksDevicePairingView.class, 10000);
        assertTrue(host.server.events().stream().anyMatch(e -> e.path.equals("/creditcard/token")));
        pager().setCurrentItem(2);
        host.idle();
        // the phone's search finds the reader
        android.content.Intent found = new android.content.Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader);
        host.application.sendBroadcast(found);
        ListView list = (ListView) host.view("payworks_device_pairing_devices");
        assertTrue(until(() -> list.getAdapter().getCount() == 1, 3000));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.idle();
        assertEquals(3, pager().getCurrentItem());

        // connecting pairs it: the reader accepts the bond the phone asks for
        host.click("payworks_device_pairing_step4_connect");
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
        host.application.sendBroadcast(new android.content.Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, reader)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(until(() -> "PAYWORKS@00:11:22:33:44:CC".equals(belroNexDriverPreference.getInstance().getPaymentDevice()), 5000));
        // the reader's account type is fetched and the driver is home
        assertTrue(until(() -> host.server.events().stream().anyMatch(e -> e.path.equals("/creditcard/type") && "PAYWORKS".equals(e.query.get("payment_device"))), 5000));
        host.waitForScreen(HomeView.class, 5000);
    }
}
