package com.belroNex.API.Entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where a booking stands in its workflow, read from the office's booking: before or after POB, and a shared job's segment. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    private static Booking booking(String status, int pickupOrder, int sharedSegments) throws Exception {
        Booking b = new Booking();
        b.fromJSONObject(new JSONObject("{\"id\":1,\"status\":\"" + status + "\",\"pickup_order\":" + pickupOrder
                + ",\"shared_segments\":" + sharedSegments + "}"));
        return b;
    }

    @Test
    public void thePassengerIsAboardFromDroppingOffOrAfterTheFirstPickup() throws Exception {
        // the first pickup: on the way and arrived come before the passenger is on board
        assertFalse(booking("ENROUTE", 1, 0).isAfterPOB());
        assertFalse(booking("ARRIVED", 1, 0).isAfterPOB());
        assertTrue(booking("DROPPINGOFF", 1, 0).isAfterPOB());
        assertTrue(booking("COMPLETED", 1, 0).isAfterPOB());
        // a later pickup of a shared job already has passengers aboard, whatever its status
        assertTrue(booking("ENROUTE", 2, 3).isAfterPOB());
        assertTrue(booking("ARRIVED", 2, 3).isAfterPOB());
    }

    @Test
    public void aSharedJobsSegmentFollowsItsPickupOrder() throws Exception {
        // fewer than two segments is no shared job: always the one segment 0
        assertFalse(booking("DROPPINGOFF", 3, 1).isShared());
        assertEquals(0, booking("DROPPINGOFF", 3, 1).getSegment());
        // shared in three: the first passenger rides in segment 0 until the second is picked up
        assertTrue(booking("DROPPINGOFF", 1, 3).isShared());
        assertEquals(0, booking("DROPPINGOFF", 1, 3).getSegment());
        assertEquals(0, booking("ARRIVED", 2, 3).getSegment());
        assertEquals(1, booking("DROPPINGOFF", 2, 3).getSegment());
        assertEquals(1, booking("ARRIVED", 3, 3).getSegment());
        assertEquals(2, booking("DROPPINGOFF", 3, 3).getSegment());
    }
}
