package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.AppHost;
import com.belroNex.Pubsub.DriverSync.DriverSync;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferAutoAssignWarningView;
import com.belroNex.Views.OfferNotificationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import dispatch.DispatchServer;

/** J6: job offers raised by the sync, answered on OfferNotificationView, and the auto-assign warning. */
@RunWith(RobolectricTestRunner.class)
public class JobOffersTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    /** Logs Ann in, marks her available and waits for the first offer of the sync (56, the newest). */
    public static OfferNotificationView onlineWithAnOffer(AppHost host) throws Exception {
        // the sync loop that started while Ann was offline sleeps the offline delay before its next
        // round; an office polling offline drivers as often as online ones keeps these tests short
        host.server.setValue("config", "offline_sync_delay", 2500);
        host.startLoggedIn();
        host.click("home_available_button");
        return host.waitForScreen(OfferNotificationView.class, 10000);
    }

    /** The visible texts of a screen as one line. */
    public static String text(android.view.View screen) {
        return String.join(" | ", AppHost.texts(screen)).replace('\n', ' ');
    }

    public static List<DispatchServer.Event> answers(AppHost host, int offerId) {
        return host.server.events("/offers/" + offerId);
    }

    /** Declines the offer on screen and confirms in the dialog the company's decline text opens. */
    static void decline(AppHost host) {
        host.click("offer_notification_decline_button");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Decline", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void anOfferRaisesItsAlertAndAcceptingMovesToTheActiveBooking() throws Exception {
        host = new AppHost(0);
        OfferNotificationView offer = onlineWithAnOffer(host);
        assertTrue(text(offer), text(offer).contains("Piccadilly Station to Salford Quays Account"));
        NotificationManager nm = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("the offer's alert", host.waitFor(() -> shadowOf(nm).getNotification(1) != null, 3000));

        host.click("offer_notification_accept_button");
        assertNotNull(host.waitForScreen(ActiveBookingView.class, 10000));
        assertEquals("ACCEPTED", answers(host, 56).get(0).param("response"));
        assertEquals(7, host.server.bookingDriver(101));
        assertEquals("ENROUTE", host.server.bookingStatus(101));
        assertEquals(2, host.server.driverStatus(7));
    }

    @Test
    public void declinedOffersAreToldToTheServerAndTheDriverReturnsHome() throws Exception {
        host = new AppHost(0);
        onlineWithAnOffer(host);
        decline(host);
        OfferNotificationView next = host.waitForScreen(OfferNotificationView.class, 8000);
        assertTrue(host.waitFor(() -> text(next).contains("12 King Street to Piccadilly Station Cash"), 8000));
        decline(host);

        assertNotNull(host.waitForScreen(HomeView.class, 8000));
        assertEquals("DECLINED", answers(host, 56).get(0).param("response"));
        assertEquals("DECLINED", answers(host, 55).get(0).param("response"));
        assertTrue(host.server.offers().isEmpty());
        assertEquals(0, host.server.bookingDriver(100));
        assertEquals(1, host.server.driverStatus(7));
    }

    /**
     * The offer's timeout (30 s) runs on the activity's own looper: nothing is sent before it ends,
     * NOACTION is sent when it does, and the next offer gets a fresh timeout of its own.
     */
    @Test
    public void anOfferLeftAloneTimesOutWithNoActionAndReturnsHome() throws Exception {
        host = new AppHost(0);
        onlineWithAnOffer(host);
        Looper offerLooper = host.activity().getLooper();

        shadowOf(offerLooper).idleFor(Duration.ofSeconds(29));
        host.waitFor(() -> false, 300);
        assertTrue("nothing before the timeout", answers(host, 56).isEmpty());

        shadowOf(offerLooper).idleFor(Duration.ofSeconds(1));
        assertTrue(host.waitFor(() -> answers(host, 56).size() == 1, 15000));
        assertEquals("NOACTION", answers(host, 56).get(0).param("response"));

        OfferNotificationView next = host.waitForScreen(OfferNotificationView.class, 8000);
        assertTrue(host.waitFor(() -> text(next).contains("12 King Street to Piccadilly Station Cash"), 8000));
        // the NOACTION reply, which already carries the next offer, clears the active offer on its
        // own thread, so the next sync may raise that offer again with a fresh timeout
        long timedOut = answers(host, 56).get(0).time;
        assertTrue(host.waitFor(() -> host.server.events().stream()
                .anyMatch(e -> e.method.equals("GET") && e.path.equals("/drivers/7") && e.time > timedOut + 200), 12000));
        // the app has handled that sync's answer (it handles the driver answers in turn, on one
        // thread), so its timeout for the offer is set before the clock moves
        long synced = host.server.events().stream()
                .filter(e -> e.method.equals("GET") && e.path.equals("/drivers/7") && e.time > timedOut + 200).findFirst().get().time;
        assertTrue(host.waitFor(() -> host.activity().getCurrentResponse().getTimestamp() >= synced, 15000));
        ReflectionHelpers.<ExecutorService>getField(host.activity(), "mExecutorService").submit(() -> { }).get(15, TimeUnit.SECONDS);
        shadowOf(offerLooper).idleFor(Duration.ofSeconds(30));
        assertTrue(host.waitFor(() -> answers(host, 55).size() == 1, 15000));
        assertEquals("NOACTION", answers(host, 55).get(0).param("response"));
        assertNotNull(host.waitForScreen(HomeView.class, 8000));
        assertEquals(1, answers(host, 56).size());
    }

    /**
     * On an active booking an "offer" message on the pushed driver-sync channel warns that the next
     * job will be assigned; the warning counts down on its OK button and closes by itself.
     */
    @Test
    public void anAutoAssignedOfferShowsTheWarningWithItsCountdown() throws Exception {
        host = new AppHost(0);
        onlineWithAnOffer(host);
        host.click("offer_notification_accept_button");
        host.waitForScreen(ActiveBookingView.class, 10000);

        // what a pub-sub subscriber hands on when the office pushes an auto-assigned offer
        new DriverSync(host.service.get(), new PubsubChannel()).onMessage("{\"type\":\"offer\",\"body\":{\"booking_id\":100}}");
        OfferAutoAssignWarningView warning = host.waitForScreen(OfferAutoAssignWarningView.class, 5000);
        assertNotNull(String.valueOf(host.visibleScreen()), warning);
        assertTrue(text(warning), text(warning).contains("An offer will be assigned to you automatically after booking B101."));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(warning), text(warning).contains("OK (0:07)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNotNull(String.valueOf(host.visibleScreen()), host.waitForScreen(ActiveBookingView.class, 3000));
    }
}
