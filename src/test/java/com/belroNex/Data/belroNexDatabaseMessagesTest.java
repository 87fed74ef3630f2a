package com.belroNex.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belroNex.API.Entities.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Comparator;

/** The messages the app keeps on the device (SQLite table messages), as MessagesView lists them. */
@RunWith(RobolectricTestRunner.class)
public class belroNexDatabaseMessagesTest {

    private belroNexDatabase db;

    @Before
    public void setUp() {
        belroNexDatabase.clear();
        db = belroNexDatabase.getInstance();
        db.open(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        belroNexDatabase.clear();
    }

    @Test
    public void keptMessagesComeBackReadOrUnreadAsStoredFromTheirDate() {
        db.createMessage(new Message(11, 1700000000, true, true, "INFO", 1700000100, "Depot closed on Monday"));
        db.createMessage(new Message(12, 1700000200, false, false, "NOTICE", 0, "Meeting at six"));
        // a message already kept stays as it was
        db.createMessage(new Message(11, 1700000000, false, false, "INFO", 0, "changed"));

        Message[] all = db.getMessages(1700000000);
        Arrays.sort(all, Comparator.comparingInt(Message::getID));
        assertEquals(2, all.length);
        assertEquals("Depot closed on Monday", all[0].getMessage());
        assertTrue(all[0].getRead());
        assertEquals(1700000100, all[0].getDateRead());
        assertTrue(all[0].getResponse());
        assertEquals("INFO", all[0].getType());
        assertEquals(1700000000, all[0].getCreated());
        assertFalse(all[1].getRead());
        assertEquals(0, all[1].getDateRead());

        assertEquals(1, db.getMessages(1700000100).length);
        assertEquals(12, db.getMessages(1700000100)[0].getID());
        assertNull(db.getMessages(1700000300));
    }
}
