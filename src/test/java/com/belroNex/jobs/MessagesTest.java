package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.belroNex.API.Entities.Message;
import com.belroNex.AppHost;
import com.belroNex.Views.BaseMessageAddView;
import com.belroNex.Views.CommentView;
import com.belroNex.Views.ContactBaseView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.MessageNotificationView;
import com.belroNex.Views.MessageResponseView;
import com.belroNex.Views.MessageView;
import com.belroNex.Views.MessagesView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kankan.wheel.widget.WheelView;

/** J12: the driver's messages, pop-ups, messages to base, comment replies and call requests. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    @Test
    public void theInboxListsOpensAcknowledgesAndDeletesMessages() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        int id = host.server.addMessage(7, "TEXT", "Please collect your new badge");
        host.click("home_messages_alert_button");
        host.waitForScreen(MessagesView.class, 3000);
        ListView list = (ListView) host.view("messages_list");
        // today's list: the new message, not yesterday's
        assertTrue(host.waitFor(() -> position(list, "Please collect your new badge") >= 0, 3000));
        assertEquals(-1, position(list, "The airport rank is closed on Sunday."));
        host.view("messages_week_button").performClick();
        assertTrue(host.waitFor(() -> position(list, "The airport rank is closed on Sunday.") >= 0, 3000));

        open(list, "Please collect your new badge");
        assertTrue(host.waitFor(() -> AppHost.texts(host.visibleScreen()).contains("Please collect your new badge"), 3000));
        host.click("message_general_ok");
        assertTrue(host.waitFor(() -> read(id) == 1, 3000));
        host.waitForScreen(MessagesView.class, 3000);
        assertTrue(host.waitFor(() -> position(list, "Please collect your new badge") >= 0
                && ((Message) list.getAdapter().getItem(position(list, "Please collect your new badge"))).getRead(), 3000));

        open(list, "Please collect your new badge");
        host.click("message_delete");
        assertTrue(host.waitFor(() -> message(id) == null, 3000));
        host.waitForScreen(MessagesView.class, 3000);
        assertTrue(host.waitFor(() -> position(list, "Please collect your new badge") == -1, 3000));
        assertEquals(1, host.server.events("/messages/" + id + "/delete").size());
    }

    @Test
    public void aQuestionPopsUpFromTheSyncAndIsAnsweredWithAValue() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "offline_sync_delay", 2000);
        host.startLoggedIn();
        int id = host.server.addQuestion(7, "NOTICE", "Can you cover the airport tonight?", "Yes, from 8pm", "Yes, from 10pm");
        host.waitForScreen(MessageNotificationView.class, 6000);
        assertTrue(host.waitFor(() -> host.view("message_notification_question_buttons").getVisibility() == View.VISIBLE, 3000));
        assertTrue(AppHost.texts(host.visibleScreen()).contains("Can you cover the airport tonight?"));

        host.click("message_notification_question_button_yes");
        host.waitForScreen(MessageResponseView.class, 3000);
        ((WheelView) host.view("message_response_value")).setCurrentItem(1, false);
        host.click("message_response_ok");
        // a second finger tap before the office has answered finds OK off: the answer is posted once
        AppHost.sign(host.view("message_response_ok"));
        assertTrue(host.waitFor(() -> "2".equals(string(message(id), "_answer")), 3000));
        assertEquals(1, message(id).get("_action").getAsInt());
        assertEquals(1, read(id));
        assertNotNull(host.waitForScreen(HomeView.class, 3000));
        assertEquals(1, host.server.events("/messages/" + id).stream().filter(e -> e.method.equals("POST")).count());
    }

    @Test
    public void aMessageKeptOnTheDeviceStaysInTheInboxAfterTheOfficeWithdrawsIt() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "offline_sync_delay", 2000);
        host.startLoggedIn();
        int id = host.server.addMessage(7, "INFO", "Depot closed over Christmas");
        host.server.setMessageValue(id, "persist", 1);
        host.server.setMessageValue(id, "can_suppress", 1);
        host.waitForScreen(MessageNotificationView.class, 6000);
        // loaded from the office (its suppress box shows), so kept on the device
        assertTrue(host.waitFor(() -> host.view("message_notification_suppress").getVisibility() == View.VISIBLE
                && AppHost.texts(host.visibleScreen()).contains("Depot closed over Christmas"), 3000));
        host.click("message_notification_ok");
        assertTrue(host.waitFor(() -> read(id) == 1, 3000));
        host.waitForScreen(HomeView.class, 3000);

        host.server.removeMessage(id);
        host.click("home_messages_alert_button");
        host.waitForScreen(MessagesView.class, 3000);
        ListView list = (ListView) host.view("messages_list");
        assertTrue(host.waitFor(() -> position(list, "Depot closed over Christmas") >= 0, 3000));
        assertEquals(id, ((Message) list.getAdapter().getItem(position(list, "Depot closed over Christmas"))).getID());
    }

    @Test
    public void theDriverContactsBaseAndAnswersAComment() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "offline_sync_delay", 2000);
        host.startLoggedIn();
        host.click("home_base_button");
        host.waitForScreen(ContactBaseView.class, 3000);
        host.click("contact_base_request_call_button");
        assertTrue(host.waitFor(() -> dialogText().contains("You are number 1 in the queue"), 3000));
        assertEquals(1, host.server.events("callqueue").size());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        host.waitForScreen(HomeView.class, 3000);

        host.click("home_base_button");
        host.waitForScreen(ContactBaseView.class, 3000);
        host.click("contact_base_send_message_button");
        host.waitForScreen(BaseMessageAddView.class, 3000);
        ListView templates = (ListView) host.view("basemessage_add_list");
        assertEquals("Vehicle problem, please call me", templates.getAdapter().getItem(1));
        templates.performItemClick(null, 1, 1);
        assertTrue(host.waitFor(() -> host.server.baseMessages().size() == 1, 3000));
        assertEquals("Vehicle problem, please call me", host.server.baseMessages().get(0).get("message").getAsString());
        assertTrue(host.waitFor(() -> dialogText().contains("sent to the base"), 3000));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        host.waitForScreen(HomeView.class, 3000);

        int comment = host.server.setComment(7, "How was your last passenger?");
        host.waitForScreen(CommentView.class, 6000);
        assertTrue(AppHost.texts(host.visibleScreen()).contains("How was your last passenger?"));
        host.type("comment_message", "Friendly, no problems");
        host.click("comment_ok");
        assertTrue(host.waitFor(() -> host.server.events("/comments/" + comment).size() == 1, 3000));
        assertEquals("Friendly, no problems", host.server.events("/comments/" + comment).get(0).param("response"));
        assertNotNull(host.waitForScreen(HomeView.class, 3000));
    }

    // ---- helpers ----

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((Message) list.getAdapter().getItem(i)).getMessage())) return i;
        }
        return -1;
    }

    private void open(ListView list, String text) throws Exception {
        int position = position(list, text);
        list.performItemClick(null, position, position);
        host.waitForScreen(MessageView.class, 3000);
    }

    private JsonObject message(int id) {
        for (JsonObject m : host.server.messages(7)) {
            if (m.get("id").getAsInt() == id) return m;
        }
        return null;
    }

    private int read(int id) {
        JsonObject m = message(id);
        return m == null ? -1 : m.get("read").getAsInt();
    }

    private static String string(JsonObject o, String key) {
        return o == null || !o.has(key) ? null : o.get(key).getAsString();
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
