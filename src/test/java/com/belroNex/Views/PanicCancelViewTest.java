package com.belroNex.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.belroNex.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import dispatch.DispatchServer;

/** The PIN that cancels a driver's panic: the driver's own password, exactly. */
@RunWith(RobolectricTestRunner.class)
public class PanicCancelViewTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    @Test
    public void onlyTheDriversOwnPasswordExactlyCancelsThePanic() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        tapPanic();
        PanicCancelView view = host.waitForScreen(PanicCancelView.class, 3000);
        assertTrue(host.waitFor(() -> host.server.panic(7), 3000));
        host.click("panic_cancel_button");
        // empty, the company's password, with a space, one digit more
        for (String pin : new String[] {"", "fleet2024", " 1234", "12345"}) {
            host.type("panic_cancel_alert_pin", pin);
            host.click("panic_cancel_ok");
        }
        host.waitFor(() -> false, 500);
        assertEquals(0, panicPosts("0"));
        assertTrue(host.server.panic(7));
        assertTrue(alarm(view).isPlaying());
        assertTrue(host.visibleScreen() instanceof PanicCancelView);

        // closing the prompt keeps the alarm; it opens again with the field emptied
        host.type("panic_cancel_alert_pin", "1234");
        host.click("panic_cancel_cancel");
        assertEquals(View.GONE, host.view("panic_cancel").getVisibility());
        assertTrue(alarm(view).isPlaying());
        host.click("panic_cancel_button");
        assertEquals("", ((TextView) host.view("panic_cancel_alert_pin")).getText().toString());
        host.type("panic_cancel_alert_pin", "1234");
        host.click("panic_cancel_ok");
        assertTrue(host.waitFor(() -> !host.server.panic(7), 3000));
        assertEquals(1, panicPosts("0"));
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

    private static MediaPlayer alarm(PanicCancelView view) {
        return ReflectionHelpers.getField(view, "mMediaPlayer");
    }
}
