package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.InactivityView;
import com.belroNex.Views.OfflineView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** J4: availability, from the program's start, as Bob (driver 8, online in the seed, no offers). */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(true);
    }

    private HomeView loginBob() throws Exception {
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900008", "5678", "V5");
        // Bob's login message is accepted as he would
        assertTrue(host.waitFor(() -> String.valueOf(shownMessage()).startsWith("Please accept"), 15000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // and his unread notice read
        assertNotNull(host.waitForScreen(com.belroNex.Views.MessageNotificationView.class, 15000));
        host.click("message_notification_ok");
        host.waitFor(() -> host.server.messages(8).get(0).get("read").getAsInt() == 1, 15000);
        HomeView home = host.waitForScreen(HomeView.class, 15000);
        assertNotNull(String.valueOf(host.visibleScreen()), home);
        return home;
    }

    private Button available() {
        return (Button) host.view("home_available_button");
    }

    private boolean status(int status, int reason) {
        return host.server.driverStatus(8) == status && host.server.driverReason(8) == reason;
    }

    @Test
    public void onlineShortBreakLongBreakAndBackOnline() throws Exception {
        host = new AppHost(0);
        loginBob();
        assertTrue("online from the start", host.waitFor(() -> !available().isEnabled(), 15000));
        assertEquals("Available", available().getText().toString());

        // Unavailable: a short break at once, then the choice of break
        host.click("home_unavailable_button");
        assertTrue(host.waitFor(() -> status(3, 2), 15000));
        OfflineView offline = host.waitForScreen(OfflineView.class, 15000);
        assertNotNull(String.valueOf(host.visibleScreen()), offline);
        assertTrue(host.view("offline_engaged_button").isEnabled());

        // Engaged: a long break, back home offline
        host.click("offline_engaged_button");
        assertTrue(host.waitFor(() -> status(3, 1), 15000));
        assertNotNull(host.waitForScreen(HomeView.class, 15000));
        assertTrue(host.waitFor(() -> available().isEnabled(), 15000));
        assertEquals("Mark available", available().getText().toString());
        assertEquals("You are now offline.", shownMessage());

        // Mark available: online again, no reason
        host.click("home_available_button");
        assertTrue(host.waitFor(() -> status(1, 0), 15000));
        assertTrue(host.waitFor(() -> !available().isEnabled(), 15000));
        assertEquals("Available", available().getText().toString());
    }

    @Test
    public void aBreakNotChosenWithinFifteenSecondsPutsTheDriverBackOnline() throws Exception {
        host = new AppHost(0);
        loginBob();
        assertTrue(host.waitFor(() -> !available().isEnabled(), 15000));
        host.click("home_unavailable_button");
        assertTrue(host.waitFor(() -> status(3, 2), 15000));
        assertNotNull(host.waitForScreen(OfflineView.class, 15000));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(host.visibleScreen() instanceof OfflineView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(host.waitFor(() -> status(1, 0), 15000));
        assertNotNull(host.waitForScreen(HomeView.class, 15000));
    }

    @Test
    public void inactivityWarnsForAMinuteThenTakesTheDriverOfflineWithAPenalty() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "inactivity_timer", 30);
        host.server.setValue("client_config", "inactivity_action", 0);
        loginBob();
        assertTrue(host.waitFor(() -> !available().isEnabled(), 15000));

        // idle for the company's 30 s: the warning and its countdown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        idleTimers();
        assertFalse(host.visibleScreen() instanceof InactivityView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleTimers();
        InactivityView warning = host.waitForScreen(InactivityView.class, 3000);
        assertNotNull(String.valueOf(host.visibleScreen()), warning);
        assertEquals("You have been inactive. You will be made unavailable when the timer runs out.",
                ((TextView) host.view("inactivity_text")).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:59", ((TextView) host.view("inactivity_timer")).getText().toString());

        // five more warnings ten seconds apart, then the penalty
        for (int tick = 1; tick < 6; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            idleTimers();
            assertTrue("still warning after " + (tick * 10) + " s", status(1, 0));
        }
        assertEquals("0:09", ((TextView) host.view("inactivity_timer")).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleTimers();
        assertTrue(host.waitFor(() -> status(3, 5), 15000));
        assertNotNull(host.waitForScreen(HomeView.class, 15000));
    }

    /**
     * The activity's inactivity timers run on its own looper thread ("PostDelay"), which wakes on
     * its own when the clock moves: this runs what is due there now, then what that posted to the
     * main looper, so each warning has been counted before the test goes on.
     */
    private void idleTimers() {
        shadowOf(host.activity().getLooper()).idle();
        host.idle();
    }

    private String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
