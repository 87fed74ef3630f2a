package com.belroNex.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.belroNex.API.Entities.Message;
import com.belroNex.AppHost;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The read and answer rules of a message opened from the inbox. */
@RunWith(RobolectricTestRunner.class)
public class MessageViewTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    @Test
    public void aQuestionIsAnsweredOnceAndThenShowsTheAnswerGiven() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        int sunday = host.server.addQuestion(7, "TEXT", "Are you working on Sunday?");
        ListView list = inbox();

        open(list, "Are you working on Sunday?");
        assertTrue(host.waitFor(() -> visible("message_question_buttons"), 3000));
        assertTrue(!visible("message_general_ok"));
        host.click("message_question_button_no");
        assertEquals("Send this answer?", dialogText());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> message(sunday).has("_action"), 3000));
        assertEquals(0, message(sunday).get("_action").getAsInt());
        assertEquals(1, message(sunday).get("read").getAsInt());
        host.waitForScreen(MessagesView.class, 3000);
        open(list, "Are you working on Sunday?");
        assertTrue(host.waitFor(() -> AppHost.texts(host.visibleScreen()).contains("You answered no."), 3000));
        assertTrue(!visible("message_question_buttons"));
        host.click("message_back_button");
        assertTrue(host.waitForScreen(MessagesView.class, 3000) != null);
    }

    @Test
    public void aReadMessageIsNotAcknowledgedAgainAndANoticeLeavesOnlyByItsButton() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        int notice = host.server.addMessage(7, "NOTICE", "Uniform check on Friday");
        host.server.setMessageValue(notice, "read", 1);
        ListView list = inbox();
        assertTrue(host.waitFor(() -> position(list, "Uniform check on Friday") >= 0, 3000));
        host.view("messages_week_button").performClick();
        assertTrue(host.waitFor(() -> position(list, "The airport rank is closed on Sunday.") >= 0, 3000));

        open(list, "The airport rank is closed on Sunday.");
        assertTrue(host.waitFor(() -> visible("message_general_ok"), 3000));
        host.click("message_general_ok");
        assertTrue(host.waitForScreen(MessagesView.class, 3000) != null);

        open(list, "Uniform check on Friday");
        assertTrue(host.waitFor(() -> visible("message_notice_ok"), 3000));
        assertTrue(!visible("message_back_button") && !visible("message_home_button"));
        host.activity().onBackPressed();
        host.waitFor(() -> false, 300);
        assertTrue(host.visibleScreen() instanceof MessageView);
        host.click("message_notice_ok");
        assertTrue(host.waitForScreen(MessagesView.class, 3000) != null);

        int posts = 0;
        for (dispatch.DispatchServer.Event e : host.server.events("/messages/")) {
            if (e.method.equals("POST")) posts++;
        }
        assertEquals(0, posts);
    }

    private ListView inbox() throws Exception {
        host.click("home_messages_alert_button");
        host.waitForScreen(MessagesView.class, 3000);
        return (ListView) host.view("messages_list");
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((Message) list.getAdapter().getItem(i)).getMessage())) return i;
        }
        return -1;
    }

    private void open(ListView list, String text) throws Exception {
        assertTrue(text, host.waitFor(() -> position(list, text) >= 0, 3000));
        int position = position(list, text);
        list.performItemClick(null, position, position);
        host.waitForScreen(MessageView.class, 3000);
    }

    private boolean visible(String id) {
        return host.view(id).getVisibility() == View.VISIBLE;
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
