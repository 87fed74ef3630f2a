package com.belroNex.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.belroNex.Net.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

/** The offline request queue (SQLite table http) that ConnectionBackup replays. */
@RunWith(RobolectricTestRunner.class)
public class HttpQueueTest {

    private belroNexDatabase db;

    @Before
    public void open() {
        belroNexDatabase.clear();
        db = belroNexDatabase.getInstance();
        db.open(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        belroNexDatabase.clear();
    }

    private static Request arrived(int booking) {
        Hashtable<String, String> post = new Hashtable<String, String>();
        post.put("status", "ARRIVED");
        return new Request("drivers/7/bookings", 7, booking, "T7", false, null, post);
    }

    private void sql(String statement) {
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("belroNex").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        raw.execSQL(statement);
        raw.close();
    }

    @Test
    public void queuedRequestsComeBackOneAtATimeWithWhatWasPosted() {
        db.createHttp(true, arrived(100));
        db.createHttp(false, new Request("drivers/7/stats", 7, null, 0, "T7", false));

        Request first = db.getNextHttp();
        assertTrue("a POST is replayed as a POST", first.getBackupType());
        assertEquals("drivers/7/bookings", first.getObject());
        assertEquals(100, first.getResourceId());
        assertEquals("ARRIVED", first.getPostParamsList().get("status"));
        assertEquals(arrived(100).toJSON(), first.toJSON());

        // one being sent is not handed out again; the next one is
        db.sendingHttp(first);
        Request second = db.getNextHttp();
        assertEquals("drivers/7/stats", second.getObject());
        assertTrue(!second.getBackupType());
        db.sendingHttp(second);
        assertNull(db.getNextHttp());
    }

    @Test
    public void aFailedReplayIsRetriedTenSecondsLaterAndASentOneNeverAgain() {
        db.createHttp(true, arrived(100));
        Request failed = db.getNextHttp();
        db.sendingHttp(failed);
        db.sentHttp(failed, true);
        assertNull("not before ten seconds", db.getNextHttp());

        sql("UPDATE http SET retry_time = strftime('%s','now') - 11");
        Request retry = db.getNextHttp();
        assertEquals(failed.getBackupID(), retry.getBackupID());
        assertEquals(1, retry.getBackupRetries());

        db.sendingHttp(retry);
        db.sentHttp(retry, false);
        sql("UPDATE http SET retry_time = strftime('%s','now') - 60");
        assertNull("sent is done", db.getNextHttp());
    }

    @Test
    public void cleaningDropsOnlySentRequestsOlderThanADay() {
        db.createHttp(true, arrived(100));
        db.createHttp(true, arrived(101));
        db.createHttp(true, arrived(102));
        sql("UPDATE http SET status = 1, timestamp = strftime('%s','now') - 90000 WHERE id = 1");
        sql("UPDATE http SET status = 1 WHERE id = 2");
        sql("UPDATE http SET timestamp = strftime('%s','now') - 90000 WHERE id = 3");
        db.cleanHTTP();

        SQLiteDatabase raw = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("belroNex").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        android.database.Cursor c = raw.rawQuery("SELECT id FROM http ORDER BY id", null);
        StringBuilder left = new StringBuilder();
        while (c.moveToNext()) left.append(c.getInt(0)).append(' ');
        c.close();
        raw.close();
        assertEquals("2 3 ", left.toString());
    }
}
