package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

        await(() -> host.visibleScreen() instanceof HomeView, 8000);
        JsonObject pay = payment();
        assertEquals(12.5, pay.get("total").getAsDouble(), 0.001);
        assertEquals("PROCESSED", pay.get("status").getAsString());
        assertEquals("COMPLETED", host.server.bookingStatus(BOOKING));
    }

    @Test
    public void exploreSwitch() throws Exception {
        host = new AppHost(0);
        booking("config.switch_available", 1);
        booking("config.require_signature", 0);
        reachPaymentStep();
        dump("payment step");
        tap("active_booking_details_madecontact_button");
        until(() -> false, 3000);
        dump("complete");
        tap("active_booking_payment_switch");
        until(() -> false, 1000);
        dump("switch " + dialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> false, 4000);
        dump("cash");
        for (Object e : host.server.events()) System.out.println("  EV " + e);
    }

    @Test
    public void exploreCard() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "card", com.google.gson.JsonParser.parseString(
                "{\"type\":\"manual\",\"config\":{\"etag\":1,\"fields\":[{\"name\":\"postcode\",\"label\":\"Postcode\",\"placeholder\":\"Postcode\",\"visible\":1,\"required\":1},"
                + "{\"name\":\"country\",\"label\":\"Country\",\"placeholder\":\"Country\",\"visible\":1,\"required\":1,\"values\":[{\"GB\":\"United Kingdom\"},{\"IE\":\"Ireland\"}]}]},"
                + "\"booking\":{\"capture_fare\":1,\"capture_tip\":1}}"));
        booking("payment_type", "CASH");
        reachPaymentStep();
        until(() -> false, 3000);
        dump("payment step");
        tap("active_booking_payment_type_card");
        until(() -> false, 3000);
        dump("card");
        host.type("active_booking_payment_fare", "20.00");
        host.type("active_booking_payment_tip", "2.00");
        tap("active_booking_payment_next");
        until(() -> false, 3000);
        dump("next");
        tap("active_booking_total_creditcard");
        until(() -> false, 3000);
        dump("cardview " + dialogText());
        for (Object e : host.server.events()) System.out.println("  EV " + e);
    }

    private void dump(String step) {
        View s = host.visibleScreen();
        System.out.println("== " + step + ": " + (s == null ? null : s.getClass().getSimpleName()));
        for (String t : screenTexts()) System.out.println("   " + t.replace('\n', ' '));
    }

    // ---- helpers ------------------------------------------------------------------------------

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
        await(() -> host.visibleScreen() instanceof ActiveBookingView && host.server.bookingDriver(BOOKING) == 7, 8000);
        tap("active_booking_details_madecontact_button");
        await(() -> "ARRIVED".equals(host.server.bookingStatus(BOOKING)), 5000);
        tap("active_booking_details_madecontact_button");
        await(() -> "DROPPINGOFF".equals(host.server.bookingStatus(BOOKING)), 5000);
        tap("active_booking_details_madecontact_button");
        await(() -> !host.server.events("bookings/" + BOOKING).isEmpty()
                && "PAYMENT".equals(last("bookings/" + BOOKING).param("status")), 5000);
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

    private boolean shown(String id) {
        try {
            return host.view(id).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Turns the main looper with its clock following real time until the condition holds. */
    private boolean until(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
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
