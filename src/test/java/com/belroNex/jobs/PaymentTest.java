package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Views.ActiveBookingSmsLinkView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.CardView;
import com.belroNex.Views.PaymentDriverSignatureView;
import com.belroNex.Views.PaymentSignatureView;
import com.belroNex.Views.PickerView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * J11, payment: each way of paying from the program's start, at the payment step of booking 101
 * (offer 56 of the seed, accepted and stepped through arrived and passenger on board).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private static final int BOOKING = 101;
    private static final String PRINTER = "00:11:22:33:44:66";
    private static final String READER = "00:11:22:33:44:77";

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        ProcessEnd.after(host);
    }

    // ---- cash ---------------------------------------------------------------------------------

    @Test
    public void cashPaymentRecordsTheTypedFareAndCompletesTheBooking() throws Exception {
        host = new AppHost(0);
        booking("payment_type", "CASH");
        reachPaymentStep();

        tap("active_booking_details_madecontact_button");
        await(() -> shown("active_booking_payment_fare"), 5000);
        host.type("active_booking_payment_fare", "12.50");
        tap("active_booking_payment_next");
        await(() -> shown("active_booking_total_creditcard"), 5000);
        assertTrue(screenTexts().toString(), screenTexts().contains("GBP12.50"));
        tap("active_booking_total_creditcard");

        awaitBookingClosed();
        JsonObject pay = payment();
        assertEquals(12.5, pay.get("total").getAsDouble(), 0.001);
        assertEquals("PROCESSED", pay.get("status").getAsString());
        assertEquals("COMPLETED", host.server.bookingStatus(BOOKING));
    }

    // ---- switch to cash -----------------------------------------------------------------------

    @Test
    public void anAccountBookingSwitchedToCashIsPaidAsCash() throws Exception {
        host = new AppHost(0);
        booking("config.switch_available", 1);
        booking("config.require_signature", 0);
        reachPaymentStep();

        // the account booking offers cash beside the account
        await(() -> shown("active_booking_payment_type_cash"), 5000);
        assertTrue(shown("active_booking_payment_type_invoice"));
        tap("active_booking_payment_type_cash");
        await(() -> shown("active_booking_payment_fare"), 5000);
        assertTrue(posted("bookings/" + BOOKING, "status", "SWITCH_CASH"));
        assertEquals("CASH", host.server.booking(BOOKING).get("payment_type").getAsString());
        host.type("active_booking_payment_fare", "1500");
        tap("active_booking_payment_next");
        tap("active_booking_total_creditcard");

        awaitBookingClosed();
        assertEquals(15.0, payment().get("total").getAsDouble(), 0.001);
        assertEquals("COMPLETED", host.server.bookingStatus(BOOKING));
    }

    @Test
    public void theSwitchToCashButtonOfAnAccountWithoutCardGoesStraightToCash() throws Exception {
        host = new AppHost(0);
        booking("config.switch_available", 1);
        booking("config.require_signature", 0);
        reachPaymentStep();
        tap("active_booking_payment_type_invoice");
        await(() -> shown("active_booking_payment_switch"), 5000);
        assertEquals("Switch to cash", ((TextView) host.view("active_booking_payment_switch")).getText().toString());

        tap("active_booking_payment_switch");
        await(() -> posted("bookings/" + BOOKING, "status", "SWITCH_CASH"), 5000);
        assertEquals("no card-or-cash question without a card", null, dialogText());
        await(() -> shown("active_booking_payment_fare") && "Switch to card".equals(((TextView) host.view("active_booking_payment_switch")).getText().toString()), 5000);
    }

    // ---- manual card --------------------------------------------------------------------------

    @Test
    public void aManualCardIsDeclinedThenPaidWithTheCardTypeAndFieldsFromTheServer() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "card", JsonParser.parseString("{\"type\":\"manual\",\"config\":{\"etag\":1,\"fields\":["
                + "{\"name\":\"postcode\",\"label\":\"Postcode\",\"placeholder\":\"Postcode\",\"visible\":1,\"required\":1},"
                + "{\"name\":\"country\",\"label\":\"Country\",\"placeholder\":\"Country\",\"visible\":1,\"required\":1,"
                + "\"values\":[{\"GB\":\"United Kingdom\"},{\"IE\":\"Ireland\"}]}]},\"booking\":{\"capture_fare\":1,\"capture_tip\":1}}"));
        booking("payment_type", "CASH");
        reachPaymentStep();

        tap("active_booking_payment_type_card");
        await(() -> shown("active_booking_payment_tip"), 5000);
        host.type("active_booking_payment_fare", "20.00");
        host.type("active_booking_payment_tip", "2.00");
        tap("active_booking_payment_next");
        tap("active_booking_total_creditcard");
        await(() -> host.visibleScreen() instanceof CardView, 5000);

        // no card type yet: the pay button asks for one
        tap("card_button");
        assertNotNull(((TextView) host.view("card_type")).getError());
        pick("card_type", "Visa", "Mastercard", "MJM Prepaid", "Card reader");
        assertEquals("Visa", ((TextView) host.view("card_type")).getText().toString());
        tap("card_button");
        assertTrue(dialogText(), dialogText().contains("GBP22.00"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // the card's own fields are required
        tap("card_button");
        assertNotNull(((TextView) host.view("card_number")).getError());
        assertNotNull(field("Postcode").getError());
        host.type("card_number", "4111111111111112");
        host.type("card_date_month", "12");
        host.type("card_date_year", "30");
        host.type("card_cvv", "123");
        field("Postcode").setText("M1 1AA");
        pickField("Country", 1, "Ireland");
        tap("card_button");
        await(() -> dialogText() != null && dialogText().contains("Card declined"), 5000);
        assertEquals("NEW", payment().get("status").getAsString());
        assertEquals("DROPPINGOFF", host.server.bookingStatus(BOOKING));
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        host.type("card_number", "4111111111111111");
        tap("card_button");
        awaitBookingClosed();
        dispatch.DispatchServer.Event paid = last("/process");
        assertEquals("4111111111111111", paid.param("cc_number"));
        assertEquals("2030", paid.param("cc_expyear"));
        assertTrue(paid.param("cc_data"), paid.param("cc_data").contains("\"country\":\"IE\"") && paid.param("cc_data").contains("\"postcode\":\"M1 1AA\""));
        assertEquals(22.0, payment().get("total").getAsDouble(), 0.001);
        assertEquals(2.0, payment().get("tip").getAsDouble(), 0.001);
        assertEquals("COMPLETED", host.server.bookingStatus(BOOKING));
    }

    private void dump(String step) {
        View s = host.visibleScreen();
        System.out.println("== " + step + ": " + (s == null ? null : s.getClass().getSimpleName()));
        for (String t : screenTexts()) System.out.println("   " + t.replace('\n', ' '));
    }

    // ---- account switch and field validation --------------------------------------------------

    @Test
    public void aCashBookingSwitchedToAnAccountNeedsTheAccountAndItsPin() throws Exception {
        host = new AppHost(0);
        booking("payment_type", "CASH");
        booking("config.switch_cash_to_account", 1);
        booking("config.require_signature", 0);
        reachPaymentStep();

        tap("active_booking_payment_type_invoice");
        await(() -> shown("active_booking_payment_account"), 5000);
        assertTrue("no PIN before the account is known", !shown("active_booking_payment_account_pin"));
        tap("active_booking_payment_next");
        assertNotNull(((TextView) host.view("active_booking_payment_account")).getError());
        assertTrue(host.server.events("/account").isEmpty());

        host.type("active_booking_payment_account", "ACC1");
        host.type("active_booking_payment_fare", "1800");
        tap("active_booking_payment_next");
        // the office knows the account and asks for its PIN
        await(() -> shown("active_booking_payment_account_pin"), 5000);
        assertEquals("1", last("/account").param("check"));
        tap("active_booking_payment_next");
        assertNotNull(((TextView) host.view("active_booking_payment_account_pin")).getError());
        host.type("active_booking_payment_account_pin", "1111");
        tap("active_booking_payment_next");
        await(() -> dialogText() != null && dialogText().contains("Wrong account PIN"), 5000);
        assertEquals("CASH", host.server.booking(BOOKING).get("payment_type").getAsString());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        host.type("active_booking_payment_account_pin", "4321");
        tap("active_booking_payment_next");
        await(() -> shown("active_booking_total_signature"), 8000);
        assertEquals("INVOICE", host.server.booking(BOOKING).get("payment_type").getAsString());
        assertEquals("ACC1", host.server.booking(BOOKING).getAsJsonObject("account").get("ref").getAsString());
        tap("active_booking_total_signature");
        awaitBookingClosed();
        assertEquals(18.0, payment().get("total").getAsDouble(), 0.001);
        assertEquals("COMPLETED", host.server.bookingStatus(BOOKING));
    }

    // ---- signatures ---------------------------------------------------------------------------

    @Test
    public void anAccountJobTakesThePassengersAndTheDriversSignatures() throws Exception {
        host = new AppHost(0);
        booking("config.require_driver_signature", 1); // the seed asks the passenger's already
        booking("config.require_signature_label", 1);
        reachPaymentStep();

        tap("active_booking_details_madecontact_button");
        await(() -> shown("active_booking_payment_fare"), 5000);
        host.type("active_booking_payment_fare", "2450");
        tap("active_booking_payment_next");
        tap("active_booking_total_signature");

        await(() -> host.visibleScreen() instanceof PaymentSignatureView, 5000);
        assertTrue(screenTexts().toString(), screenTexts().contains("GBP24.50"));
        assertTrue(!host.view("signature_finish_button").isEnabled());
        sign("signature_signature");
        tap("signature_finish_button");
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        await(() -> host.visibleScreen() instanceof PaymentDriverSignatureView, 5000);
        sign("driver_signature_signature");
        tap("driver_signature_finish_button");
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        awaitBookingClosed();
        await(() -> payment().has("_signature_bytes"), 5000);
        assertTrue(payment().get("_signature_bytes").getAsInt() > 0);
        assertTrue(host.server.events("/driversignature").get(0).param("signature").length() > 0);
        assertEquals(24.5, payment().get("total").getAsDouble(), 0.001);
        assertEquals("COMPLETED", host.server.bookingStatus(BOOKING));
    }

    // ---- SMS pay link -------------------------------------------------------------------------

    @Test
    public void anSmsPayLinkGoesToThePassengersPhoneAndTheBookingCompletesWhenTheyPay() throws Exception {
        host = new AppHost(0);
        booking("payment_type", "CASH");
        booking("config.sms_payments", 1);
        reachPaymentStep();

        tap("active_booking_payment_type_sms_link");
        await(() -> shown("active_booking_payment_fare"), 5000);
        host.type("active_booking_payment_fare", "1000");
        tap("active_booking_payment_next");
        tap("active_booking_total_creditcard");
        await(() -> host.visibleScreen() instanceof ActiveBookingSmsLinkView, 5000);
        assertTrue(screenTexts().toString(), screenTexts().contains("£10.00"));
        assertEquals("the booking's phone, masked", "********101", ((TextView) host.view("active_booking_sms_link_phone")).getHint().toString());

        host.type("active_booking_sms_link_phone", "not a phone");
        tap("active_booking_sms_link_send_button");
        assertNotNull(((TextView) host.view("active_booking_sms_link_phone")).getError());
        assertTrue(host.server.events("/process").isEmpty());

        host.type("active_booking_sms_link_phone", "");
        tap("active_booking_sms_link_send_button");
        await(() -> shown("active_booking_sms_link_cancel_button"), 5000);
        assertEquals("07700900101", last("/process").param("phone"));
        assertEquals("PROCESS_REQUESTED", payment().get("status").getAsString());
        assertEquals("DROPPINGOFF", host.server.bookingStatus(BOOKING));

        host.server.paySmsLink(BOOKING);
        awaitBookingClosed();
        assertEquals(10.0, payment().get("total").getAsDouble(), 0.001);
    }

    // ---- receipt by e-mail or print --------------------------------------------------------

    @Test
    public void theReceiptGoesToTheTypedEmailAndToThePrinter() throws Exception {
        host = new AppHost(0);
        booking("payment_type", "CASH");
        booking("config.capture_email", 1);
        // a Bluetooth printer paired and chosen in an earlier session
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(PRINTER)).setBondState(BluetoothDevice.BOND_BONDED);
        PreferenceManager.getDefaultSharedPreferences(host.application).edit().putString("printer", PRINTER).commit();
        reachPaymentStep();
        await(() -> host.activity().isPrinterConnected(), 5000);

        tap("active_booking_details_madecontact_button");
        await(() -> shown("active_booking_payment_email"), 5000);
        host.type("active_booking_payment_fare", "1250");
        host.type("active_booking_payment_email", "carol@");
        tap("active_booking_payment_next");
        assertNotNull(((TextView) host.view("active_booking_payment_email")).getError());
        assertTrue(host.server.events("calculatepayment").isEmpty());
        host.type("active_booking_payment_email", "carol@example.com");
        tap("active_booking_payment_next");
        tap("active_booking_total_creditcard");

        // paid: the driver is asked whether to print the receipt
        await(() -> dialogText() != null && "COMPLETED".equals(host.server.bookingStatus(BOOKING)), 8000);
        assertEquals("carol@example.com", last("/process").param("email"));
        assertEquals("carol@example.com", payment().get("_email").getAsString());
        InputStream paper = shadowOf((BluetoothSocket) ReflectionHelpers.getField(
                ((ConnectionService<?>) ReflectionHelpers.getField(host.activity().getPrinter(), "mConnection")).getClient(), "mSocket"))
                .getOutputStreamSink();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        StringBuilder printed = new StringBuilder();
        await(() -> read(paper, printed).contains("Total"), 8000);
        assertEquals(1, host.server.events("receipt/" + BOOKING).size());
        assertTrue(printed.toString(), printed.indexOf("B101") > 0 && printed.indexOf("£12.50") > 0);
        awaitBookingClosed();
    }

    @Test
    public void exploreReader() throws Exception {
        host = new AppHost(0);
        io.mpos.mockconfig.DefaultMockConfiguration.getCurrent().setDelayShort(20);
        io.mpos.mockconfig.DefaultMockConfiguration.getCurrent().setDelayLong(20);
        host.server.setValue("config", "payment_device", "PAYWORKS");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(READER)).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter.getRemoteDevice(READER)).setName("MIURA 123");
        PreferenceManager.getDefaultSharedPreferences(host.application).edit().putString("payment_device", "PAYWORKS@" + READER).commit();
        booking("payment_type", "CASH");
        reachPaymentStep();
        until(() -> false, 1000);
        dump("payment step " + dialogText());
        tap("active_booking_payment_type_card");
        until(() -> false, 2000);
        dump("card");
        if (shown("active_booking_payment_next")) {
            host.type("active_booking_payment_fare", "1234");
            tap("active_booking_payment_next");
            until(() -> false, 2000);
            dump("next");
            tap("active_booking_total_creditcard");
            until(() -> false, 1000);
            dump("reader " + dialogText());
            tap("payment_device_summary_close");
            until(() -> false, 3000);
            dump("finished " + dialogText());
        }
        for (Object e : host.server.events()) System.out.println("  EV " + e);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The booking done on the server and its screens gone: home, or the next offer popping up. */
    private void awaitBookingClosed() throws Exception {
        await(() -> "COMPLETED".equals(host.server.bookingStatus(BOOKING))
                && (host.visibleScreen() instanceof HomeView || host.visibleScreen() instanceof OfferNotificationView), 8000);
    }

    /** Sets a value of booking 101 before the driver gets it ("config.x" inside its config). */
    private void booking(String key, Object value) {
        host.server.setBookingValue(BOOKING, key, value);
    }

    /** From the start: login, available, accept offer 56, arrived, on board, and the payment step asked of the server. */
    private void reachPaymentStep() throws Exception {
        host.startLoggedIn();
        host.click("home_available_button");
        await(() -> host.visibleScreen() instanceof OfferNotificationView, 8000);
        host.click("offer_notification_accept_button");
        // the booking's details shown: the screen holds its booking
        await(() -> host.visibleScreen() instanceof ActiveBookingView && screenTexts().contains("Dan Guest"), 8000);
        tap("active_booking_details_madecontact_button");
        await(() -> "ARRIVED".equals(host.server.bookingStatus(BOOKING)), 5000);
        tap("active_booking_details_madecontact_button");
        await(() -> "DROPPINGOFF".equals(host.server.bookingStatus(BOOKING)), 5000);
        tap("active_booking_details_madecontact_button");
        await(() -> posted("bookings/" + BOOKING, "status", "PAYMENT"), 5000);
    }

    /** Whether the app posted key=value to a path containing pathPart. */
    private boolean posted(String pathPart, String key, String value) {
        for (dispatch.DispatchServer.Event e : host.server.events(pathPart))
            if ("POST".equals(e.method) && value.equals(e.param(key))) return true;
        return false;
    }

    private dispatch.DispatchServer.Event last(String path) {
        List<dispatch.DispatchServer.Event> events = host.server.events(path);
        return events.get(events.size() - 1);
    }

    /** The booking's payment as the stand-in holds it. */
    private JsonObject payment() {
        for (JsonObject p : host.server.payments())
            if (p.get("booking_id").getAsInt() == BOOKING) return p;
        throw new AssertionError("no payment for booking " + BOOKING);
    }

    /** Waits (the app's clock kept in step with real time) for the view to be shown and enabled, then clicks it. */
    private void tap(String id) throws Exception {
        await(() -> shown(id) && host.view(id).isEnabled(), 6000);
        host.click(id);
    }

    /** Opens the picker of the view, checks its choices and takes the first. */
    private void pick(String id, String... choices) throws Exception {
        tap(id);
        await(() -> host.visibleScreen() instanceof PickerView, 5000);
        assertEquals(java.util.Arrays.asList(choices), wheelItems());
        tap("picker_ok");
        await(() -> !(host.visibleScreen() instanceof PickerView), 5000);
    }

    /** Opens the picker of the card field with that hint and takes the item at index. */
    private void pickField(String hint, int index, String text) throws Exception {
        field(hint).performClick();
        await(() -> host.visibleScreen() instanceof PickerView, 5000);
        ((WheelView) host.view("picker_value")).setCurrentItem(index, false);
        tap("picker_ok");
        await(() -> text.equals(field(hint).getText().toString()), 5000);
    }

    private List<String> wheelItems() {
        WheelView wheel = (WheelView) host.view("picker_value");
        List<String> items = new java.util.ArrayList<String>();
        for (int i = 0; i < wheel.getChildCount(); i++) items.addAll(AppHost.texts(wheel.getChildAt(i)));
        return items;
    }

    /** The card field (card_field_value) with that hint on the visible screen. */
    private EditText field(String hint) {
        return find(host.visibleScreen(), hint);
    }

    private static EditText find(View view, String hint) {
        if (view instanceof EditText && ((EditText) view).getHint() != null && hint.equals(((EditText) view).getHint().toString())) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = find(g.getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Draws a stroke across the signature area. */
    private void sign(String id) {
        View pad = host.view(id);
        long t = SystemClock.uptimeMillis();
        int w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.8f, h * 0.6f, 0));
        host.idle();
    }

    /** What the printer has received so far, in its code page. */
    private static String read(InputStream paper, StringBuilder printed) throws Exception {
        byte[] buffer = new byte[4096];
        while (paper.available() > 0) {
            int n = paper.read(buffer);
            printed.append(new String(buffer, 0, n, Charset.forName("windows-1252")));
        }
        return printed.toString();
    }

    private void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        host.idle();
    }

    private boolean shown(String id) {
        try {
            return host.view(id).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** How much faster than real time the app's clock runs while waiting (its delays, not the network's). */
    private static final int SPEED = 4;

    /** Turns the main looper, its clock running SPEED times real time, until the condition holds. */
    private boolean until(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SPEED * (now - last)));
            last = now;
            if (condition.call()) return true;
            if (now >= end) return false;
            Thread.sleep(20);
        }
    }

    private void await(Callable<Boolean> condition, long ms) throws Exception {
        if (!until(condition, ms)) {
            throw new AssertionError("not reached in " + ms + " ms; screen " + host.visibleScreen() + " " + screenTexts()
                    + " dialog " + dialogText());
        }
    }

    private List<String> screenTexts() {
        return AppHost.texts(host.activity().getWindow().getDecorView());
    }

    private String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) return null;
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }
}
