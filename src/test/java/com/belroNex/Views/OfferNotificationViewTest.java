package com.belroNex.Views;

import static com.belroNex.jobs.JobOffersTest.answers;
import static com.belroNex.jobs.JobOffersTest.onlineWithAnOffer;
import static com.belroNex.jobs.JobOffersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belroNex.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The replies to an offer's accept and decline, and what answering does to its no-action timeout. */
@RunWith(RobolectricTestRunner.class)
public class OfferNotificationViewTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    private AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private boolean errorShown(String message) throws Exception {
        return host.waitFor(() -> latestDialog() != null && message.equals(String.valueOf(shadowOf(latestDialog()).getMessage())), 5000);
    }

    /** The office took the offer back before the driver tapped accept: its error shows, no booking. */
    @Test
    public void aRefusedAcceptShowsTheOfficesErrorAndLeavesTheOffer() throws Exception {
        host = new AppHost(0);
        onlineWithAnOffer(host);
        host.server.withdrawOffer(56);
        host.click("offer_notification_accept_button");

        assertTrue(host.waitFor(() -> answers(host, 56).size() == 1, 5000));
        assertTrue(errorShown("Unknown offer 56"));
        host.waitFor(() -> false, 500);
        assertFalse(host.visibleScreen() instanceof ActiveBookingView);
        assertEquals(0, host.server.bookingDriver(101));
        // the driver is free for the next offer, which comes with the next sync
        OfferNotificationView next = host.waitForScreen(OfferNotificationView.class, 8000);
        assertTrue(host.waitFor(() -> text(next).contains("12 King Street"), 8000));
        assertTrue(host.view("offer_notification_accept_button").isEnabled());
    }

    /**
     * Cancelling the company's decline question sends nothing; a decline the office refuses (the
     * offer is gone) shows its error and leaves the offer screen.
     */
    @Test
    public void aCancelledDeclineSendsNothingAndARefusedDeclineShowsTheError() throws Exception {
        host = new AppHost(0);
        onlineWithAnOffer(host);
        host.click("offer_notification_decline_button");
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(host.view("offer_notification_decline_button").isEnabled());
        assertTrue(host.visibleScreen() instanceof OfferNotificationView);

        host.click("offer_notification_decline_button");
        AlertDialog confirm = latestDialog();
        host.server.withdrawOffer(56);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(host.waitFor(() -> answers(host, 56).size() == 1, 5000));
        assertEquals("DECLINED", answers(host, 56).get(0).param("response"));
        assertTrue(errorShown("Unknown offer 56"));
        assertTrue(host.view("offer_notification_decline_button").isEnabled());
    }

    /** Accepting or declining stops the offer's no-action timeout: no NOACTION follows an answer. */
    @Test
    public void anAnsweredOfferIsNeverTimedOut() throws Exception {
        host = new AppHost(0);
        onlineWithAnOffer(host);
        host.click("offer_notification_decline_button");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        OfferNotificationView next = host.waitForScreen(OfferNotificationView.class, 8000);
        assertTrue(host.waitFor(() -> text(next).contains("12 King Street"), 8000));
        host.click("offer_notification_accept_button");
        assertNotNull(host.waitForScreen(ActiveBookingView.class, 10000));

        shadowOf(host.activity().getLooper()).idleFor(Duration.ofSeconds(31));
        host.waitFor(() -> false, 1000);
        assertEquals(1, answers(host, 56).size());
        assertEquals(1, answers(host, 55).size());
        assertEquals("ACCEPTED", answers(host, 55).get(0).param("response"));
        assertTrue(host.server.events("/offers/").stream().noneMatch(e -> "NOACTION".equals(e.param("response"))));
    }
}
