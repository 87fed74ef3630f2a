package com.belroNex.Util.PIM.Clover;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The terminal's PSA files: the list the office pushes is read and the files fetched. */
@RunWith(RobolectricTestRunner.class)
public class PSATest {

    @Test
    public void anEntryWithoutAnIdIsPassedOver() throws Exception {
        final boolean[] done = { false };
        new PSA(RuntimeEnvironment.getApplication()).update(new JSONArray("[{\"url\":\"http://127.0.0.1/a.psa\"}]"), () -> done[0] = true);
        assertTrue(done[0]);
    }
}
