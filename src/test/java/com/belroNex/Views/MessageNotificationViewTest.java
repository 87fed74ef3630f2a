package com.belroNex.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.belroNex.AppHost;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatch.DispatchServer;

/** The read and answer rules of the messages the sync pops up. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationViewTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    @Test
    public void noticesWaitForConfirmationInfoIsTakenAtOnceAndQuestionsForAnAnswer() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "offline_sync_delay", 2000);
        host.startLoggedIn();
        int notice = host.server.addMessage(7, "NOTICE", "Uniform check on Friday");
        host.server.setMessageValue(notice, "can_suppress", 1);
        int info = host.server.addMessage(7, "INFO", "Road works on Deansgate");
        int question = host.server.addQuestion(7, "NOTICE", "Can you do a school run tomorrow?");

        host.waitForScreen(MessageNotificationView.class, 6000);
        // loaded from the office: its suppress box shows
        assertTrue(host.waitFor(() -> showing("Uniform check on Friday")
                && host.view("message_notification_suppress").getVisibility() == View.VISIBLE, 3000));
        host.activity().onBackPressed();
        host.waitFor(() -> false, 300);
        assertTrue(showing("Uniform check on Friday"));
        host.click("message_notification_ok");
        assertEquals("Confirm that you have read this message?", dialogText());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.view("message_notification_ok").isEnabled());
        assertEquals(0, posts(notice));

        // suppressed: read is posted as 2
        ((CheckBox) host.view("message_notification_suppress")).setChecked(true);
        host.click("message_notification_ok");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> posts(notice) == 1, 3000));
        assertEquals("2", post(notice).param("read"));
        assertEquals("1", post(notice).param("response"));

        // OK is taken once the message has come from the office
        assertTrue(host.waitFor(() -> showing("Road works on Deansgate") && host.view("message_notification_ok").isEnabled(), 3000));
        host.click("message_notification_ok");
        assertEquals("", dialogText());
        assertTrue(host.waitFor(() -> posts(info) == 1, 3000));
        assertEquals("1", post(info).param("read"));

        assertTrue(host.waitFor(() -> showing("Can you do a school run tomorrow?")
                && host.view("message_notification_question_buttons").getVisibility() == View.VISIBLE, 3000));
        host.click("message_notification_question_button_no");
        assertEquals("Send this answer?", dialogText());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> posts(question) == 1, 3000));
        assertEquals("0", post(question).param("response"));

        assertNotNull(host.waitForScreen(HomeView.class, 3000));
        for (int id : new int[] {notice, info, question}) assertEquals(1, message(id).get("read").getAsInt());
        // answered messages do not come back with the next syncs
        host.waitFor(() -> false, 2500);
        assertTrue(host.visibleScreen() instanceof HomeView);
    }

    private boolean showing(String text) {
        return host.visibleScreen() instanceof MessageNotificationView && AppHost.texts(host.visibleScreen()).contains(text);
    }

    private int posts(int id) {
        int n = 0;
        for (DispatchServer.Event e : host.server.events("/drivers/7/messages/" + id)) {
            if (e.method.equals("POST")) n++;
        }
        return n;
    }

    private DispatchServer.Event post(int id) {
        DispatchServer.Event last = null;
        for (DispatchServer.Event e : host.server.events("/drivers/7/messages/" + id)) {
            if (e.method.equals("POST")) last = e;
        }
        return last;
    }

    private JsonObject message(int id) {
        for (JsonObject m : host.server.messages(7)) {
            if (m.get("id").getAsInt() == id) return m;
        }
        return null;
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        CharSequence message = org.robolectric.Shadows.shadowOf(dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    private void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        host.idle();
    }
}
