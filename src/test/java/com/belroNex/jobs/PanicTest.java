package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.PanicCancelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import dispatch.DispatchServer;

/** J13: the driver's panic, its PIN to cancel, and the silent panic. */
@RunWith(RobolectricTestRunner.class)
public class PanicTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) MessagesTest.stop(host);
    }

    @Test
    public void thePanicButtonSoundsTheAlarmUntilTheDriversPinCancelsIt() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        assertEquals("PANIC", ((TextView) host.view("home_panic_button")).getText().toString());
        tapPanic();
        PanicCancelView view = host.waitForScreen(PanicCancelView.class, 3000);
        assertTrue(host.waitFor(() -> host.server.panic(7), 3000));
        assertTrue(alarm(view).isPlaying());

        host.click("panic_cancel_button");
        assertEquals(View.VISIBLE, host.view("panic_cancel").getVisibility());
        host.type("panic_cancel_alert_pin", "9999");
        host.click("panic_cancel_ok");
        host.waitFor(() -> false, 500);
        assertTrue(host.visibleScreen() instanceof PanicCancelView);
        assertTrue(host.server.panic(7));
        assertTrue(alarm(view).isPlaying());
        assertTrue(host.view("panic_cancel_ok").isEnabled());

        host.type("panic_cancel_alert_pin", "1234");
        host.click("panic_cancel_ok");
        assertTrue(host.waitFor(() -> !host.server.panic(7), 3000));
        assertNotNull(host.waitForScreen(HomeView.class, 3000));
        assertNull(alarm(view));
        assertEquals("0", host.server.events("/drivers/7").get(host.server.events("/drivers/7").size() - 1).param("panic"));
    }

    @Test
    public void aSilentPanicReportsWithoutAScreenAndThePinStillCancelsIt() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "silent_panic", 1);
        host.startLoggedIn();
        tapPanic();
        assertTrue(host.waitFor(() -> host.server.panic(7), 3000));
        assertTrue(host.waitFor(() -> "PANIC (sent)".equals(panicLabel()), 3000));
        assertTrue(host.visibleScreen() instanceof HomeView);

        // the driver may leave the prompt without the PIN; the panic stays on
        tapPanic();
        host.waitForScreen(PanicCancelView.class, 3000);
        host.click("panic_cancel_button");
        assertNotNull(host.waitForScreen(HomeView.class, 3000));
        assertTrue(host.server.panic(7));

        tapPanic();
        PanicCancelView view = host.waitForScreen(PanicCancelView.class, 3000);
        assertEquals(View.VISIBLE, host.view("panic_cancel").getVisibility());
        assertNull(alarm(view));
        host.type("panic_cancel_alert_pin", "1234");
        host.click("panic_cancel_ok");
        assertTrue(host.waitFor(() -> !host.server.panic(7), 3000));
        assertTrue(host.waitFor(() -> "PANIC".equals(panicLabel()), 3000));
        assertNotNull(host.waitForScreen(HomeView.class, 3000));
    }

    @Test
    public void aPanicOnlyTheOfficeMayCancelShowsNothingAndEndsWithTheOffice() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "silent_panic", 2);
        host.server.setValue("config", "offline_sync_delay", 2000);
        host.startLoggedIn();
        tapPanic();
        assertTrue(host.waitFor(() -> host.server.panic(7), 3000));
        assertTrue(host.waitFor(() -> "PANIC (sent)".equals(panicLabel()), 3000));
        tapPanic();
        host.waitFor(() -> false, 500);
        assertTrue(host.visibleScreen() instanceof HomeView);
        assertEquals(1, panicPosts("1"));

        host.server.clearPanic(7);
        assertTrue(host.waitFor(() -> "PANIC".equals(panicLabel()), 6000));
        assertEquals(0, panicPosts("0"));
    }

    private int panicPosts(String value) {
        int n = 0;
        for (DispatchServer.Event e : host.server.events("/drivers/7")) {
            if (e.method.equals("POST") && value.equals(e.form.get("panic"))) n++;
        }
        return n;
    }

    private void tapPanic() {
        for (int i = 0; i < 3; i++) host.click("home_panic_button");
    }

    private String panicLabel() {
        return ((TextView) host.view("home_panic_button")).getText().toString();
    }

    private static MediaPlayer alarm(PanicCancelView view) {
        return ReflectionHelpers.getField(view, "mMediaPlayer");
    }
}
