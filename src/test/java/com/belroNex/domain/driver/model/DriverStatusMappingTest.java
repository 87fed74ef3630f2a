package com.belroNex.domain.driver.model;

import static org.junit.Assert.assertEquals;

import com.belroNex.API.Entities.Driver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dispatch office's status and reason numbers, as the sync reply gives them and the app posts them. */
@RunWith(RobolectricTestRunner.class)
public class DriverStatusMappingTest {

    private static Driver reply(String json) throws Exception {
        Driver d = new Driver();
        d.fromJSONObject(new JSONObject(json));
        return d;
    }

    @Test
    public void theSyncReplyCarriesStatusAndReason() throws Exception {
        Driver penalty = reply("{\"id\":7,\"status\":3,\"reason\":5}");
        assertEquals(DriverStatus.Offline, penalty.getStatus());
        assertEquals(DriverStatusOfflineReason.Penalty, penalty.getReason());

        Driver shortBreak = reply("{\"id\":7,\"status\":\"3\",\"reason\":\"2\"}");
        assertEquals(DriverStatus.Offline, shortBreak.getStatus());
        assertEquals(DriverStatusOfflineReason.ShortBreak, shortBreak.getReason());

        Driver bare = reply("{\"id\":7}");
        assertEquals(DriverStatus.Unknown, bare.getStatus());
        assertEquals(DriverStatusOfflineReason.Unknown, bare.getReason());

        Driver unknown = reply("{\"id\":7,\"status\":9,\"reason\":12}");
        assertEquals(DriverStatus.Unknown, unknown.getStatus());
        assertEquals(DriverStatusOfflineReason.Unknown, unknown.getReason());
    }
}
