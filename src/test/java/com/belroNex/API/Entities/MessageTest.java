package com.belroNex.API.Entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a message's read state and recorded answer are taken from the office's reply. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private static Message parse(String json) throws Exception {
        Message m = new Message();
        m.fromJSONObject(new JSONObject(json));
        return m;
    }

    @Test
    public void readStateAndRecordedAnswerFollowTheReply() throws Exception {
        // read 2: read and suppressed, as the app posts it for a suppressed notice
        Message answered = parse("{\"id\":5,\"type\":\"TEXT\",\"message\":\"Which shift?\",\"read\":2,\"response\":1,\"value\":\"2\","
                + "\"question\":{\"title\":\"Which shift?\",\"values\":{\"1\":\"Early\",\"2\":\"Late\"}}}");
        assertTrue(answered.getRead());
        assertTrue(answered.getResponse());
        assertEquals("Late", answered.getDisplayValue());

        Message unread = parse("{\"id\":6,\"type\":\"TEXT\",\"read\":\"0\",\"question\":{\"title\":\"Sunday?\"}}");
        assertFalse(unread.getRead());
        assertFalse(unread.getResponse());
        assertNull(unread.getQuestion().getValues());
        assertEquals("", unread.getDisplayValue());

        // an answer key the question does not offer shows nothing
        assertEquals("", parse("{\"id\":7,\"read\":1,\"response\":1,\"value\":\"9\",\"question\":{\"values\":{\"1\":\"Early\"}}}").getDisplayValue());
        // without a read key the message is unread
        assertFalse(parse("{\"id\":8,\"type\":\"INFO\"}").getRead());
    }
}
