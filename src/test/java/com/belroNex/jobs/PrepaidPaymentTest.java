package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.CardReader.Bluetooth.Config;
import com.belroNex.CardReader.CardReader;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.View.payment.cardone.CardOneView;
import com.belroNex.Views.MJMTransactionView;
import com.belroNex.Views.PrepaidProgramsView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobile.pos.lib.Global.CommandFrame;
import com.mobile.pos.lib.Global.CryptoUtil;
import com.mobile.pos.lib.Global.POSCharUtils;
import com.mobile.pos.lib.blue.BlueManager;
import com.mobile.pos.lib.inter.POSSwipe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * J11, payment with prepaid cards: an MJM program from the programs' list, its card typed or read
 * by the TC10 reader, and CardOne.
 */
@RunWith(RobolectricTestRunner.class)
public class PrepaidPaymentTest extends PaymentJob {

    private static final String TC10_READER = "00:11:22:33:44:CC";

    /** The reader's link and its singletons end with the app, as the end of the process would take them. */
    @After
    public void endTheReader() {
        if (BlueManager.instance != null) BlueManager.instance.onDestroy();
        BlueManager.instance = null;
        ReflectionHelpers.setStaticField(POSSwipe.class, "swiper", null);
    }

    @Test
    public void anMjmPrepaidProgramPaysFromTheCardsBalanceAfterItIsChecked() throws Exception {
        host = new AppHost(0);
        reachMjmTransaction();

        // the card and an amount within what is due are needed
        host.type("mjm_transaction_amount", "2000");
        tap("mjm_transaction_action");
        assertNotNull(((TextView) host.view("mjm_transaction_card_number")).getError());
        assertEquals("The amount is more than the amount due.", String.valueOf(((TextView) host.view("mjm_transaction_amount")).getError()));
        assertTrue(host.server.events("/transaction").stream().noneMatch(e -> "POST".equals(e.method)));
        host.type("mjm_transaction_card_number", "4111111111111111");
        tap("mjm_transaction_amount_remaining");
        tap("mjm_transaction_action");

        String transaction = paidTwelveFiftyAfterTheCheck();
        assertTrue(transaction, transaction.contains("mjm_program_demo"));
        finishPaidInFull();
    }

    @Test
    public void anMjmPrepaidCardSwipedOnTheTc10ReaderPaysFromItsBalanceAfterItIsChecked() throws Exception {
        host = new AppHost(0);
        // the driver chose the TC10 reader and its paired device in an earlier start
        new Tc10Reader("5454545454545454", "2812").answerOn(host.pairedDevice(TC10_READER, "TC10-0042"));
        belroNexDriverPreference preference = belroNexDriverPreference.getInstance(host.application);
        preference.setCardReader(CardReader.TC10);
        Config device = new Config(null);
        device.setAddress(TC10_READER);
        preference.setCardReaderDevice(device.getMap());
        reachMjmTransaction();

        // no card number typed: the card is swiped on the reader
        tap("mjm_transaction_amount_remaining");
        tap("mjm_transaction_action");

        JsonObject card = JsonParser.parseString(paidTwelveFiftyAfterTheCheck()).getAsJsonObject().getAsJsonObject("extra");
        assertEquals("5454545454545454", card.get("card").getAsString());
        assertEquals("month then year", "1228", card.get("expiry").getAsString());
        finishPaidInFull();
    }

    /** From the start to the MJM program's transaction screen, with a fare of 12.50 due. */
    private void reachMjmTransaction() throws Exception {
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
    }

    /** The card paid 12.50 of its 50.00, checked with the office before it was saved; the saved transaction. */
    private String paidTwelveFiftyAfterTheCheck() throws Exception {
        await(() -> shown("mjm_transaction_finish"), 8000);
        String paid = String.join(" ", screenTexts());
        assertTrue(paid, paid.contains("Paid £12.50, authorisation code M") && paid.contains("remaining balance £37.50"));
        List<dispatch.DispatchServer.Event> sent = host.server.events("booking/101/transaction");
        sent.removeIf(e -> !"POST".equals(e.method));
        assertEquals("checked first", "1", sent.get(0).param("check"));
        return sent.get(1).param("transaction");
    }

    /** The card paid it all: the booking is paid and done. */
    private void finishPaidInFull() throws Exception {
        tap("mjm_transaction_finish");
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
        assertEquals("Outstanding: £10.00\nPaid: £50.00", ((TextView) host.view("amount_paid")).getText().toString());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().contains("rest of the fare in cash"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        awaitBookingClosed();
        assertEquals(60.0, payment().get("total").getAsDouble(), 0.001);
    }

    /**
     * The TC10 card reader with a magnetic-stripe card swiped on it. Frames both ways are STX, the
     * block's length in two bytes, the block, ETX and an XOR check; the block is enciphered with
     * the session's data key and holds eight random bytes, their check and the body. A command's
     * body is its two bytes and TLV items; a reply's is STX, the status "00", the command's two
     * bytes and TLV items. It answers start swipe (81 00) with a magnetic-stripe card (01: 0x01)
     * and read card (81 01) with the card number (05), the expiry YYMM as the stripe holds it
     * (06), and track 2's length (08) and data (0A), in BCD.
     */
    static final class Tc10Reader implements Function<byte[], byte[]> {
        private final String card;
        private final String expiry;
        private int done;

        Tc10Reader(String card, String expiry) {
            this.card = card;
            this.expiry = expiry;
        }

        /**
         * Answers on the device's link as soon as the app has written a command: the app waits
         * for the answer on Robolectric's clock, which its sleeps move on at once (its 30 s
         * timeout passes in a few hundred ms), so a thread of the device's own would race it.
         */
        void answerOn(BluetoothDevice device) throws IOException {
            ShadowBluetoothSocket link = Shadow.extract(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            link.setOutputStream(new PipedOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    received.write(b, off, len);
                    link.getInputStreamFeeder().write(apply(received.toByteArray()));
                }
            });
        }

        @Override
        public byte[] apply(byte[] received) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            while (done + 3 <= received.length) {
                int end = done + 3 + ((received[done + 1] & 0xff) << 8 | received[done + 2] & 0xff) + 2;
                if (end > received.length) break;
                byte[] plain = CryptoUtil.decrypt(POSCharUtils.hexString2ByteArray(CommandFrame.dataKey), Arrays.copyOfRange(received, done + 3, end - 2));
                done = end;
                String command = String.format("%02X%02X", plain[12] & 0xff, plain[13] & 0xff);
                String track2 = card + "D" + expiry + "101000000000000";
                String items = command.equals("8100") ? tlv("01", "01")
                        : tlv("05", card) + tlv("06", expiry) + tlv("08", String.format("%02X", track2.length() / 2)) + tlv("0A", track2);
                byte[] reply = CommandFrame.frame('\u0002', POSCharUtils.hexString2ByteArray("023030" + command + items), '\u0003');
                answer.write(reply, 0, reply.length);
            }
            return answer.toByteArray();
        }

        private static String tlv(String tag, String hex) {
            return tag + String.format("%02X", hex.length() / 2) + hex;
        }
    }
}
