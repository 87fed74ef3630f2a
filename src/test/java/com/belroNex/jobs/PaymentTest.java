package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Driver.ViewFactory;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.payment.Intents;
import com.belroNex.View.payment.cardone.CardOneView;
import com.belroNex.Views.ActiveBookingSmsLinkView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.CardView;
import com.belroNex.Views.PaymentDeviceSignatureView;
import com.belroNex.Views.PaymentDeviceStatusView;
import com.belroNex.Views.PaymentDriverSignatureView;
import com.belroNex.Views.PaymentSignatureView;
import com.belroNex.Views.MJMTransactionView;
import com.belroNex.Views.PickerView;
import com.belroNex.Views.PrepaidProgramsView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.mpos.mockconfig.DefaultMockConfiguration;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.junit.After;
import org.junit.Before;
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

    @Before
    public void noScreensLeft() {
        // a late answer of the test before may have made the screens' factory again; a new start has none
        if (ViewFactory.hasInstance()) ViewFactory.clear();
    }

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
        pick("card_type", "Visa", "Mastercard", "MJM Prepaid", "Card reader", "Payment app");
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

    // ---- card-payment SDK reader ----------------------------------------------------------------

    @Test
    public void theCardReaderTakesTheFarePlusServiceChargeWithTheCardholdersSignature() throws Exception {
        host = new AppHost(0);
        pairedReader();
        booking("payment_type", "CASH");
        reachPaymentStep();
        assertEquals("PAYWORKS", host.server.events("creditcard/type").get(0).param("payment_device"));

        tap("active_booking_payment_type_card");
        await(() -> shown("active_booking_payment_fare"), 5000);
        // with the card type's fixed 0.50 charge the reader asks 108.20: the mock's amount for a signature
        host.type("active_booking_payment_fare", "10770");
        tap("active_booking_payment_next");
        tap("active_booking_total_creditcard");

        await(() -> host.visibleScreen() instanceof PaymentDeviceSignatureView, 8000);
        assertEquals("£108.20", ((TextView) host.view("payment_device_signature_amount")).getText().toString());
        assertTrue(!host.view("payment_device_signature_continue").isEnabled());
        sign("payment_device_signature_view");
        tap("payment_device_signature_continue");

        await(() -> host.visibleScreen() instanceof PaymentDeviceStatusView && shown("payment_device_summary_close"), 8000);
        assertTrue(screenTexts().toString(), screenTexts().contains("Approved") && screenTexts().contains("£108.20"));
        tap("payment_device_summary_close");

        awaitBookingClosed();
        dispatch.DispatchServer.Event paid = last("/process");
        assertEquals("10770", paid.param("meter"));
        assertEquals("21", paid.param("creditcard_account_id"));
        assertEquals("31", paid.param("creditcard_accountcard_id"));
        assertTrue(paid.param("cc_number"), paid.param("cc_number").endsWith("0019"));
        assertTrue(paid.param("cc_data"), paid.param("cc_data").contains("\"authcode\""));
        assertEquals(107.7, payment().get("total").getAsDouble(), 0.001);
    }

    @Test
    public void aCardTheReaderDeclinesLeavesTheBookingUnpaid() throws Exception {
        host = new AppHost(0);
        pairedReader();
        booking("payment_type", "CASH");
        reachPaymentStep();
        tap("active_booking_payment_type_card");
        await(() -> shown("active_booking_payment_fare"), 5000);
        // 110.40 with the charge: the mock's amount for a decline by the card's issuer
        host.type("active_booking_payment_fare", "10990");
        tap("active_booking_payment_next");
        tap("active_booking_total_creditcard");

        // the decline closes the reader's screen and the driver is back at the totals to pay another way
        await(() -> host.server.events("creditcard/token").size() == 1, 5000);
        await(() -> host.visibleScreen() instanceof ActiveBookingView && shown("active_booking_total_creditcard"), 8000);
        until(() -> false, 500);
        assertTrue(host.server.events("/process").isEmpty());
        assertEquals("NEW", payment().get("status").getAsString());
        assertEquals("DROPPINGOFF", host.server.bookingStatus(BOOKING));
    }

    /** The office's reader config, and a reader paired and chosen in an earlier session. */
    private void pairedReader() {
        DefaultMockConfiguration.getCurrent().setDelayShort(20);
        DefaultMockConfiguration.getCurrent().setDelayLong(20);
        host.server.setValue("config", "payment_device", "PAYWORKS");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(READER)).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter.getRemoteDevice(READER)).setName("MIURA 123");
        PreferenceManager.getDefaultSharedPreferences(host.application).edit().putString("payment_device", "PAYWORKS@" + READER).commit();
    }

    // ---- external payment app ----------------------------------------------------------------

    @Test
    public void thePaymentAppTakesTheCardByIntentAndAnswersByBroadcast() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "payment_device", "securepay@3");
        PackageInfo app = new PackageInfo();
        app.packageName = "com.belronex.securepay";
        app.versionName = "3";
        shadowOf(host.application.getPackageManager()).installPackage(app);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");

        // the installed app is asked to set itself up, and answers
        Intent setup = awaitStarted("belronex.securepay.intent.action.START_APP_DETAIL");
        assertTrue(setup.getStringExtra(Intents.EXTRA_URL), setup.getStringExtra(Intents.EXTRA_URL).contains("tosecurepay"));
        answer("belronex.securepay.intent.action.START_APP_DETAIL", Activity.RESULT_OK, null);
        await(() -> host.visibleScreen() instanceof HomeView, 8000);
        assertEquals("securepay", host.server.events("creditcard/type").get(0).param("payment_device"));

        booking("payment_type", "CASH");
        markAvailable();
        await(() -> host.visibleScreen() instanceof OfferNotificationView, 8000);
        host.click("offer_notification_accept_button");
        stepToPayment();
        tap("active_booking_payment_type_card");
        await(() -> shown("active_booking_payment_fare"), 5000);
        host.type("active_booking_payment_fare", "1234");
        tap("active_booking_payment_next");
        tap("active_booking_total_creditcard");

        // the app takes the fare; the driver waits behind a notice until it answers
        Intent pay = awaitStarted("belronex.securepay.intent.action.START_SECURE_PAYMENT");
        assertEquals(1234, pay.getIntExtra(Intents.EXTRA_AMOUNT, 0));
        assertEquals("GBP", pay.getStringExtra(Intents.EXTRA_CURRENCY));
        assertTrue(dialogText() != null);
        Intent result = new Intent();
        result.putExtra(Intents.EXTRA_AMOUNT, "12.34");
        result.putExtra(Intents.EXTRA_CARDNUMBER, "************4242");
        result.putExtra(Intents.EXTRA_PAYMENTID, "T77");
        result.putExtra(Intents.EXTRA_AUTHCODE, "A55");
        result.putExtra(Intents.EXTRA_SCHEME, "VISA");
        answer("belronex.securepay.intent.action.START_SECURE_PAYMENT", Activity.RESULT_OK, result);

        awaitBookingClosed();
        dispatch.DispatchServer.Event paid = last("/process");
        assertEquals("************4242", paid.param("cc_number"));
        assertTrue(paid.param("cc_data"), paid.param("cc_data").contains("\"authcode\":\"A55\"") && paid.param("cc_data").contains("T77"));
        assertEquals("22", paid.param("creditcard_account_id"));
        assertEquals(12.34, payment().get("total").getAsDouble(), 0.001);
    }

    @Test
    public void withoutThePaymentAppTheLoginStopsAtTheUpdateError() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "payment_device", "securepay@3");
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");
        // the app is not installed: fetching it fails here, and the driver is told
        await(() -> dialogText() != null && dialogText().contains("could not be updated"), 8000);
        assertTrue(host.server.events("creditcard/token").size() == 1);
        assertTrue(host.server.events("creditcard/type").isEmpty());
        assertTrue(!(host.visibleScreen() instanceof HomeView));
    }

    /** The next activity the app started with that action (others, like the location settings, passed over). */
    private Intent awaitStarted(String action) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next;
            while ((next = shadowOf(host.activity()).getNextStartedActivity()) != null)
                if (action.equals(next.getAction())) found[0] = next;
            return found[0] != null;
        }, 8000);
        return found[0];
    }

    /** The payment app's answer, broadcast to the app. */
    private void answer(String action, int result, Intent extras) {
        Intent answer = extras != null ? extras : new Intent();
        answer.setAction("com.belronex.PAYMENT");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(Intents.EXTRA_ACTION, action);
        answer.putExtra(Intents.EXTRA_RESULT, result);
        host.application.sendBroadcast(answer);
        host.idle();
    }

    // ---- prepaid cards ------------------------------------------------------------------------

    @Test
    public void anMjmPrepaidProgramPaysFromTheCardsBalanceAfterItIsChecked() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "payments_mjm_enabled", 1);
        booking("payment_type", "CASH");
        reachPaymentStep();

        tap("active_booking_payment_type_prepaid");
        await(() -> host.visibleScreen() instanceof PrepaidProgramsView && ((ListView) host.view("mjm_programs_list")).getCount() == 1, 5000);
        assertEquals("mjm_", host.server.events("creditcard/types").get(0).param("provider"));
        ListView programs = (ListView) host.view("mjm_programs_list");
        assertTrue(AppHost.texts(programs.getChildAt(0)).contains("MJM Prepaid"));
        programs.performItemClick(programs.getChildAt(0), 0, 0);
        await(() -> shown("active_booking_payment_fare"), 5000);
        host.type("active_booking_payment_fare", "1250");
        tap("active_booking_payment_next");
        tap("active_booking_total_creditcard");
        await(() -> host.visibleScreen() instanceof MJMTransactionView, 5000);

        // the card and an amount within what is due are needed
        host.type("mjm_transaction_amount", "2000");
        tap("mjm_transaction_action");
        assertNotNull(((TextView) host.view("mjm_transaction_card_number")).getError());
        assertEquals("The amount is more than the amount due.", String.valueOf(((TextView) host.view("mjm_transaction_amount")).getError()));
        assertTrue(host.server.events("/transaction").stream().noneMatch(e -> "POST".equals(e.method)));
        host.type("mjm_transaction_card_number", "4111111111111111");
        tap("mjm_transaction_amount_remaining");
        tap("mjm_transaction_action");

        await(() -> shown("mjm_transaction_finish"), 5000);
        String paid = String.join(" ", screenTexts());
        assertTrue(paid, paid.contains("Paid £12.50, authorisation code M") && paid.contains("remaining balance £37.50"));
        List<dispatch.DispatchServer.Event> sent = host.server.events("booking/101/transaction");
        sent.removeIf(e -> !"POST".equals(e.method));
        assertEquals("checked first", "1", sent.get(0).param("check"));
        assertTrue(sent.get(1).param("transaction"), sent.get(1).param("transaction").contains("mjm_program_demo"));
        tap("mjm_transaction_finish");

        // the card paid it all: the booking is paid and done
        awaitBookingClosed();
        assertEquals(12.5, payment().get("total").getAsDouble(), 0.001);
    }

    @Test
    public void aCardOneCardPaysWhatItsBalanceCoversAndTheRestIsTakenInCash() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "payments_cardone_account", JsonParser.parseString("{\"ref\":\"cardone_demo\",\"name\":\"CardOne\"}"));
        booking("payment_type", "CASH");
        reachPaymentStep();

        // CardOne alone: the prepaid button goes straight to it
        await(() -> shown("active_booking_payment_type_prepaid"), 5000);
        assertEquals("CardOne", ((TextView) host.view("active_booking_payment_type_prepaid")).getText().toString());
        tap("active_booking_payment_type_prepaid");
        await(() -> shown("active_booking_payment_fare"), 5000);
        host.type("active_booking_payment_fare", "6000");
        tap("active_booking_payment_next");
        tap("active_booking_total_creditcard");
        await(() -> host.visibleScreen() instanceof CardOneView && host.server.events("cardone/status").size() == 1, 5000);
        assertEquals("60.00", ((TextView) host.view("cardone_et_amount")).getText().toString());

        tap("cardone_bn_send");
        assertNotNull(((TextView) host.view("cardone_et_card_number")).getError());
        assertTrue(host.server.events("cardone/authorize").isEmpty());
        host.type("cardone_et_card_number", "4111111111111111");
        tap("cardone_bn_send");
        // the card holds 50.00: 10.00 is left to collect, in cash or on another card
        await(() -> dialogText() != null && dialogText().contains("Outstanding balance: £10.00"), 5000);
        assertEquals("4111111111111111", last("cardone/authorize").param("card_number"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().contains("rest of the fare in cash"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        awaitBookingClosed();
        assertEquals(60.0, payment().get("total").getAsDouble(), 0.001);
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
        markAvailable();
        await(() -> host.visibleScreen() instanceof OfferNotificationView, 8000);
        host.click("offer_notification_accept_button");
        stepToPayment();
    }

    /**
     * Mark available once the first poll after login has been answered: a poll still on its way
     * when the driver goes online answers "offline" after the online reply and the app takes it
     * (the next poll, 10 s later, puts it right).
     */
    private void markAvailable() throws Exception {
        await(() -> host.server.events("/drivers/7").stream().anyMatch(e -> "GET".equals(e.method) && "/drivers/7".equals(e.path)), 5000);
        until(() -> false, 300);
        host.click("home_available_button");
    }

    /** From the accepted offer: arrived, on board, and the payment step asked of the server. */
    private void stepToPayment() throws Exception {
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
        ArrayWheelAdapter<?> adapter = ReflectionHelpers.getField(host.view("picker_value"), "mViewAdapter");
        List<String> items = new java.util.ArrayList<String>();
        for (Object item : adapter.getItems()) items.add(String.valueOf(item));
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
