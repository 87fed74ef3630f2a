package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.View.payment.cardone.CardOneView;
import com.belroNex.Views.MJMTransactionView;
import com.belroNex.Views.PrepaidProgramsView;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * J11, payment with prepaid cards: an MJM program from the programs' list, and CardOne.
 */
@RunWith(RobolectricTestRunner.class)
public class PrepaidPaymentTest extends PaymentJob {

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
}
