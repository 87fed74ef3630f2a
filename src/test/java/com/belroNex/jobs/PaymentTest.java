package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Views.ActiveBookingSmsLinkView;
import com.belroNex.Views.PaymentDriverSignatureView;
import com.belroNex.Views.PaymentSignatureView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/**
 * J11, payment in cash or on account: cash, switch to cash, switch to an account with its PIN, the
 * account's fields checked by the office, the passenger's and driver's signatures, the receipt by
 * e-mail and on the printer, the SMS pay link.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends PaymentJob {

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

    @Test
    public void anAccountsFieldsAreCheckedByTheOfficeBeforeThePayment() throws Exception {
        host = new AppHost(0);
        booking("account.id", 2); // ACC2 asks for a PO number and a department
        booking("config.require_signature", 0);
        reachPaymentStep();

        tap("active_booking_details_madecontact_button");
        await(() -> shown("active_booking_account_field_value_text"), 5000);
        host.type("active_booking_payment_fare", "2000");
        host.type("active_booking_account_field_value_text", "1234");
        tap("active_booking_payment_next");
        await(() -> ((TextView) host.view("active_booking_account_field_value_text")).getError() != null, 5000);
        assertEquals("{\"po\":\"1234\"}", last("/2/validate").param("fields"));
        assertEquals("Not valid", ((TextView) host.view("active_booking_account_field_value_text")).getError().toString());
        assertEquals("Required", ((TextView) host.view("active_booking_account_field_value_spinner_error")).getError().toString());
        assertTrue(host.server.events("calculatepayment").isEmpty());

        host.type("active_booking_account_field_value_text", "PO1234");
        ((Spinner) host.view("active_booking_account_field_value_spinner")).setSelection(2);
        tap("active_booking_payment_next");
        tap("active_booking_total_signature");
        awaitBookingClosed();
        assertEquals("[{\"key\":\"po\",\"value\":\"PO1234\"},{\"key\":\"dept\",\"value\":\"Ops\"}]", last("/process").param("fields"));
        assertEquals(20.0, payment().get("total").getAsDouble(), 0.001);
    }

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

    @Test
    public void theReceiptGoesToTheTypedEmailAndToThePrinter() throws Exception {
        host = new AppHost(0);
        booking("payment_type", "CASH");
        booking("config.capture_email", 1);
        // a Bluetooth printer paired and chosen in an earlier start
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
}
