package com.belroNex.Meter.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.Extra;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Extras of a booking that is not shared: steps of the extra's unit between its default and its maximum. */
@RunWith(RobolectricTestRunner.class)
public class ExtraChargeTest {

    private static Extra extra(int id, double value, int times, int defaultTimes) throws Exception {
        Extra e = new Extra();
        e.fromJSONObject(new JSONObject().put("id", id).put("name", "Extra " + id).put("value", value)
                .put("times", times).put("default_times", defaultTimes));
        return e;
    }

    @Test
    public void anExtraStepsByItsUnitFromItsDefaultUpToItsMaximum() throws Exception {
        ExtraCharge luggage = new ExtraCharge(extra(1, 0.5, 6, 1), 0, 1);
        assertEquals("starts at the default", 0.5, luggage.getTotalValue(), 1e-9);
        assertFalse("never below the default", luggage.canDecrement(0));

        for (int i = 0; i < 5; i++) {
            assertTrue(luggage.canIncrement(0));
            luggage.increment(0, true);
        }
        assertEquals(3.0, luggage.getTotalValue(), 1e-9);
        assertFalse("the maximum is six units", luggage.canIncrement(0));

        luggage.increment(0, false);
        assertEquals(2.5, luggage.getTotalValue(), 1e-9);
        // a value off the unit is cut down to whole units on the next step
        luggage.setValue(0, 1.2);
        luggage.increment(0, true);
        assertEquals(1.5, luggage.getTotalValue(), 1e-9);
        // setting nothing, or less than the default, gives the default back
        luggage.setValue(0, 0);
        assertEquals(0.5, luggage.getTotalValue(), 1e-9);
    }

    @Test
    public void tenthsStepByWholeUnitsDespiteFloatingPointError() throws Exception {
        // 0.7 + 0.1 and 0.7 - 0.1 fall just under eight and six units in floating point
        ExtraCharge toll = new ExtraCharge(extra(1, 0.1, 8, 6), 0, 1);
        toll.setValue(0, 0.7);
        toll.increment(0, true);
        assertEquals(0.8, toll.getTotalValue(), 1e-9);
        toll.increment(0, false);
        assertTrue("one step down reaches the default", toll.canDecrement(0));
        ExtraCharge capped = new ExtraCharge(extra(2, 0.1, 7, 0), 0, 1);
        capped.setValue(0, 0.7);
        assertFalse("seven tenths is the maximum", capped.canIncrement(0));
    }

    @Test
    public void onlyExtrasWithAValueAreSentInTheDetailsButTheBookingListsEveryOne() throws Exception {
        ExtraCharge luggage = new ExtraCharge(extra(1, 1.0, 3, 0), 0, 1);
        ExtraCharge pet = new ExtraCharge(extra(2, 2.0, 2, 0), 0, 1);
        pet.increment(0, true);
        ExtraCharge[] extras = { luggage, pet };

        JSONArray details = new JSONArray(ExtraCharge.getDetailedExtrasJSON(extras));
        assertEquals(1, details.length());
        assertEquals(2, details.getJSONObject(0).getInt("id"));
        assertEquals(2.0, details.getJSONObject(0).getDouble("value"), 1e-9);
        assertEquals("[]", ExtraCharge.getDetailedExtrasJSON(new ExtraCharge[] { luggage }));
        assertNull(ExtraCharge.getDetailedExtrasJSON(new ExtraCharge[0]));

        BookingExtra[] listed = ExtraCharge.getBookingExtras(extras);
        assertEquals(2, listed.length);
        assertEquals(0.0, listed[0].getValue(), 1e-9);
        assertEquals(2.0, listed[1].getValue(), 1e-9);
        assertNull(ExtraCharge.getBookingExtras(null));
    }
}
