package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Util.payment.Intents;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.CardView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.belroNex.Views.PaymentDeviceSignatureView;
import com.belroNex.Views.PaymentDeviceStatusView;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J11, payment by card: typed by hand (CardView, the card types from the server, the picker), on the
 * card-payment SDK's reader (its stand-in decides by amount), and through an external payment app.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends PaymentJob {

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
}
