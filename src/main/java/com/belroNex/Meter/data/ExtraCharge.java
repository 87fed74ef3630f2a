/*
 * Tracks the amount of one Extra charge across a number of segments, keeping one ExtraChargeValue
 * per segment whose raw value is scaled by a factor and a passenger count chosen from the extra's
 * SharedType. A segment count of zero is handled as one segment, and segment 0 starts at the
 * extra's default. increment, setValue and setPassengers change the per-segment entries,
 * canIncrement and canDecrement test them against the extra's max and default, and getTotalValue,
 * getCurrentValue and getValue read them back. The static helpers turn arrays of charges into JSON
 * or BookingExtra arrays, either from totals or for one segment.
 */
package com.belroNex.Meter.data;

import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.Extra;
import com.belroNex.API.Entities.enums.SharedType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraCharge {
    private Extra mExtra;
    private final int mSegments;
    private final int mPassengers;
    /**
     * One entry per segment, indexed by segment number; getSegment grows it on demand, so an index
     * past the constructor's count adds entries.
     */
    private List<ExtraChargeValue> mSegmentsData = new ArrayList<ExtraChargeValue>();
    
    public ExtraCharge(Extra extra, int segments, int passengers) {
        mSegments = segments;
        mExtra = extra;
        mPassengers = passengers;
        // Zero segments still gets one entry so index 0 can be read; mSegments keeps the real 0,
        // which other methods test to use that single entry directly.
        int calcSegments = segments == 0 ? 1 : segments;
        for (int i = 0; i < calcSegments; i++)
            mSegmentsData.add(new ExtraChargeValue());
        // All entries are in the list before defaults are set, so getFactor, which reads a
        // segment's passenger count from the list, finds the entry being initialised.
        for (int i = 0; i < calcSegments; i++) {
            setDefaultExtrachargeValue(mSegmentsData.get(i), i);
        }
    }

    /**
     * Segment entries are copied into new ExtraChargeValue objects, so edits to the copy do not
     * change the source's entries; the Extra object itself is shared.
     */
    public ExtraCharge(ExtraCharge extraCharge) {
        mExtra = extraCharge.getExtra();
        setSegmentsData(extraCharge.getSegmentsData());
        mSegments = extraCharge.getSegments();
        mPassengers = extraCharge.getPassengers();
    }

    /**
     * PerPassenger and SplitPerPassenger extras get the constructor's passenger count as their
     * scaling count; only segment 0 receives the extra's default value, so other segments start at
     * 0.
     */
    private void setDefaultExtrachargeValue(ExtraChargeValue extraCharge, int segment) {
        if (mExtra.getSharedType() == SharedType.PerPassenger
                || mExtra.getSharedType() == SharedType.SplitPerPassenger) {
            extraCharge.setPassengerCount(mPassengers);
        }
        if (segment == 0)
            extraCharge.setValue(mExtra.getDefault(), getFactor(segment));
    }

    private int getPassengers() {
        return mPassengers;
    }

    private int getSegments() {
        return mSegments;
    }
    
    public Extra getExtra() { return mExtra; }
    
    /**
     * Example: three segments whose entries give 2.0, 0 and 1.5 return 3.5; with zero segments
     * only entry 0 counts.
     */
    public double getTotalValue() {
        if (mSegmentsData.size() == 0)
            return 0;

        if (mSegments == 0)
            return mSegmentsData.get(0).getValue();

        double result = 0.0;
        for (int i = 0; i < mSegmentsData.size(); i++) {
            ExtraChargeValue extraChargeValue = mSegmentsData.get(i);
            result += extraChargeValue.getValue();
        }
        return result;
    }
    
    /**
     * Returns a segment's raw value, without factor or passenger count, except for EachSegment,
     * which sums raw values of segments 0 up to currenrSegment; raw values 1, 2, 3 at segment 1
     * give 3.
     */
    public double getCurrentValue(int currenrSegment) {
        if (mSegmentsData.size() == 0)
            return 0;

        if (mSegments == 0)
            return getTotalValue();

        if (mExtra.getSharedType() != SharedType.EachSegment)
            return mSegmentsData.get(currenrSegment).getIncrementValue();

        double result = 0.0;
        int fromSegment = Math.min(currenrSegment + 1, mSegmentsData.size());
        for (int i = 0; i < fromSegment; i++) {
            ExtraChargeValue extraChargeValue = mSegmentsData.get(i);
            result += extraChargeValue.getIncrementValue();
        }
        return result;
    }

    /**
     * CurrentOnly returns the segment's own scaled value. Per-passenger types sum each earlier
     * segment's per-passenger value times this segment's passengers; others split each earlier
     * segment's value over the segments remaining from it. Example: 4 segments, values 8 and 0,
     * getValue(1) = 8/4 + 0/3 = 2.0.
     */
    public double getValue(int fromSegment) {
        if (mSegmentsData.size() == 0)
            return 0;

        if (mSegments == 0)
            return getTotalValue();

        if (mExtra.getSharedType() == SharedType.CurrentOnly)
            return mSegmentsData.get(fromSegment).getValue();

        double result = 0.0;
        // The bound is taken before getSegment may add missing segments
        int toSegment = Math.min(fromSegment + 1, mSegmentsData.size());
        // The multiplier is the passengers set through setPassengers, default 1, not the passenger
        // count used in scaling.
        int currentPassenger = getSegment(fromSegment).getPassengers();
        for (int i = 0; i < toSegment; i++) {
            ExtraChargeValue extraChargeValue = mSegmentsData.get(i);
            if (mExtra.getSharedType() != SharedType.PerPassenger && mExtra.getSharedType() != SharedType.SplitPerPassenger)
                result += extraChargeValue.getValue() / (mSegments - i);
            else
                result += extraChargeValue.getValuePerPassenger() * currentPassenger;
        }
        return result;
    }

    /**
     * Moves the raw value one step of the extra's value up or down, then snaps it to a whole
     * number of steps by rounding to five decimals and truncating, so 2.9999999 steps becomes 3.
     * Example: step 0.5, raw 1.0, inc gives 1.5, 3 steps, stored 1.5; setValue then applies the
     * default floor at segment 0.
     */
    public void increment(int segment, boolean inc) {
        double sign = inc ? 1 : -1;
        double newValue = getSegment(segment).getIncrementValue() + sign * mExtra.getValue();
        int factor = (int)(Math.round(newValue / getExtra().getValue() * 100000) / 100000.0);
        setValue(segment, factor * getExtra().getValue());
    }

    /**
     * Step used by canIncrement and canDecrement: for EachSegment it counts once per remaining
     * segment, so step 2 with 5 segments at segment 1 gives 8.
     */
    private double getIncrementValue(int segment) {
        if (mExtra.getSharedType() == SharedType.EachSegment)
            return mExtra.getValue() * (mSegments - segment);
        return mExtra.getValue();
    }

    /**
     * With zero segments every write goes to entry 0. At segment 0 a zero or below-default value
     * is raised to getDefault(); the value is then rounded to five decimals and stored with the
     * segment's current factor.
     */
    public void setValue(int segment, double newValue) {
        if (mSegments == 0)
            segment = 0;
        
        if (segment == 0 && (newValue == 0 || newValue < getDefault()))
            newValue = getDefault();
        newValue = Math.round(newValue * 100000) / 100000.0;

        getSegment(segment).setValue(newValue, getFactor(segment));
    }

    /**
     * Allows one more step only if the total, snapped to whole steps like in increment, stays
     * within the extra's max, with 0.001 tolerance. Example: step 1, total 4, max 5 gives sum 5,
     * allowed.
     */
    public boolean canIncrement(int segment) {
        double increment = getIncrementValue(segment);
        double sum = getTotalValue() + increment;
        int intSum = (int) (Math.round(sum / mExtra.getValue() * 100000) / 100000.0);
        sum = intSum * mExtra.getValue();

        return mExtra != null && (mExtra.getMax() - sum) > -0.001;
    }

    /**
     * Compares the segment's getValue minus one step, snapped to whole steps, against the extra's
     * own default rather than getDefault(), with the same 0.001 tolerance.
     */
    public boolean canDecrement(int segment) {
        double decrement = getIncrementValue(segment);
        double sum = getValue(segment) - decrement;
        int intSum = (int) (Math.round(sum / mExtra.getValue() * 100000) / 100000.0);
        sum = intSum * mExtra.getValue();

        return mExtra != null && (sum - mExtra.getDefault()) > -0.001;
    }

    /**
     * Builds a JSON array of id and value for charges whose total is above zero; returns null for
     * a null or empty array and an empty JSON array when no total is positive. A failed put is
     * printed and the object is still added.
     */
    public static String getDetailedExtrasJSON(ExtraCharge[] extras) {
        String extrasJSON = null;
        if (extras != null && extras.length > 0)
        {
            JSONArray extrasArray = new JSONArray();
            for (int i = 0; i < extras.length; i++)
            {
                ExtraCharge extra = extras[i];
                double value = extra.getTotalValue();
                if (value > 0.00)
                {
                    JSONObject extraObject = new JSONObject();
                    try {
                        extraObject.put("id", extra.getExtra().getID());
                        extraObject.put("value", extra.getTotalValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    extrasArray.put(extraObject);
                }
            }
            extrasJSON = extrasArray.toString();
        }

        return extrasJSON;
    }

    /**
     * Per-segment form with the same filtering and null rule, using getValue(segment) for each
     * charge.
     */
    public static String getDetailedExtrasJSON(int segment, ExtraCharge[] extras) {
        String extrasJSON = null;
        if (extras != null && extras.length > 0)
        {
            JSONArray extrasArray = new JSONArray();
            for (int i = 0; i < extras.length; i++)
            {
                ExtraCharge extra = extras[i];
                double value = extra.getValue(segment);
                if (value > 0.00)
                {
                    JSONObject extraObject = new JSONObject();
                    try {
                        extraObject.put("id", extra.getExtra().getID());
                        extraObject.put("value", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    extrasArray.put(extraObject);
                }
            }
            extrasJSON = extrasArray.toString();
        }

        return extrasJSON;
    }

    /**
     * Unlike the JSON helpers, every charge is included, zero totals too, one BookingExtra per
     * input position; null for null or empty input.
     */
    public static BookingExtra[] getBookingExtras(ExtraCharge[] extras) {
        BookingExtra[] bookingExtras = null;
        if (extras != null && extras.length > 0)
        {
            bookingExtras = new BookingExtra[extras.length];
            for (int i = 0; i < extras.length; i++)
            {
                ExtraCharge extra = extras[i];
                bookingExtras[i] = new BookingExtra(extra.getExtra().getID(), extra.getExtra().getName(), extra.getTotalValue());
            }
        }

        return bookingExtras;
    }

    public static BookingExtra[] getBookingExtras(int segment, ExtraCharge[] extras) {
        BookingExtra[] bookingExtras = null;
        if (extras != null && extras.length > 0)
        {
            bookingExtras = new BookingExtra[extras.length];
            for (int i = 0; i < extras.length; i++)
            {
                ExtraCharge extra = extras[i];
                bookingExtras[i] = new BookingExtra(extra.getExtra().getID(), extra.getExtra().getName(), extra.getValue(segment));
            }
        }

        return bookingExtras;
    }

    /**
     * Multiplier stored with a segment's value: EachSegment counts it once per remaining segment
     * (5 segments, segment 2 gives 3); SplitPerPassenger divides by the segment's passenger count
     * (4 gives 0.25), or by mPassengers when the entry does not exist yet; other types and zero
     * segments use 1.
     */
    private double getFactor(int segment) {
        if (mExtra == null || mSegments == 0)
            return 1;
        if (mExtra.getSharedType() == SharedType.EachSegment ||
                mExtra.getSharedType() == SharedType.SplitPerPassenger) {
            if (mExtra.getSharedType() == SharedType.SplitPerPassenger) {
                int passengers = mSegmentsData.size() > segment ? getSegment(segment).getPassengerCount() : mPassengers;
                return 1.0 / passengers;
            }
            return mSegments - segment;
        } else {
            return 1;
        }
    }
    
    /**
     * Floor applied by setValue at segment 0; for EachSegment it is scaled by the segment count,
     * so default 1 with 3 segments gives 3.
     */
    public double getDefault() {
        if (mExtra == null)
            return 0;

        if (mSegments == 0)
            return mExtra.getDefault();

        if (mExtra.getSharedType() == SharedType.EachSegment)
            return mExtra.getDefault() * mSegments;

        return mExtra.getDefault();
    }

    public List<ExtraChargeValue> getSegmentsData() {
        return mSegmentsData;
    }

    /**
     * Overwrites existing positions and appends copies past the end; entries beyond the source's
     * size stay as they were, so this merges rather than replaces.
     */
    public void setSegmentsData(List<ExtraChargeValue> segmentsData) {
        for (int i = 0; i < segmentsData.size(); ++i) {
            ExtraChargeValue value = segmentsData.get(i);
            if( mSegmentsData.size() <= i )
                mSegmentsData.add(new ExtraChargeValue(value));
            else
                mSegmentsData.get(i).copyValue(value);
        }
    }
    
    /**
     * Adds fresh entries up to the requested index before returning it, so callers can address
     * segments the constructor did not create.
     */
    private ExtraChargeValue getSegment(int segment) {
        if ( mSegmentsData.size() <= segment )
            for(int i = mSegmentsData.size(); i < segment + 1; ++i) {
                ExtraChargeValue newEc = new ExtraChargeValue();
                mSegmentsData.add(newEc);
                setDefaultExtrachargeValue(newEc, segment);
            }
        return mSegmentsData.get(segment);
    }

    /**
     * Passengers are forced to 1 unless the type is PerPassenger or SplitPerPassenger; for those
     * two, each later segment's scaling count is then set to this segment's passenger count minus
     * the given passengers.
     */
    public void setPassengers(int segment, int passengers) {
        ExtraChargeValue extraCharge = getSegment(segment);
        passengers = mExtra.getSharedType() == SharedType.PerPassenger
                || mExtra.getSharedType() == SharedType.SplitPerPassenger ? passengers : 1;
        extraCharge.setPassengers(passengers);
        if (mExtra.getSharedType() == SharedType.PerPassenger || mExtra.getSharedType() == SharedType.SplitPerPassenger) {
            for (int i = segment + 1; i < mSegmentsData.size(); ++i) {
                ExtraChargeValue extraChargeValue = mSegmentsData.get(i);
                int diff = extraCharge.getPassengerCount() - passengers;
                extraChargeValue.setPassengerCount(diff);
            }
        }
    }

    /**
     * One segment's raw value, the factor from getFactor, the passengers from setPassengers and
     * the passenger count used in scaling; getValue multiplies value, factor and count,
     * getValuePerPassenger leaves out the count.
     */
    private class ExtraChargeValue {

        private double mValue;
        private double mFactor;
        private int mPassengers = 1;
        private int mPassengerCount = 1;

        public ExtraChargeValue(ExtraChargeValue value) {
            copyValue(value);
        }

        /**
         * The factor is fixed at write time, so for SplitPerPassenger a later passenger-count
         * change does not alter it until the value is set again.
         */
        public void setValue(double value, double factor) {
            mValue = value;
            mFactor = factor;
        }

        public double getValuePerPassenger() {
            return mValue * mFactor;
        }

        public double getValue() {
            return mValue * mFactor * mPassengerCount;
        }

        public double getFactor() {
            return mFactor;
        }

        public double getIncrementValue() {
            return mValue;
        }

        public void setPassengers(int passengers) { mPassengers = passengers;}
        private int getPassengers() {return  mPassengers;}

        public void setPassengerCount(int passengerCount) {mPassengerCount = passengerCount;}
        private int getPassengerCount() {return  mPassengerCount;}

        public ExtraChargeValue() {}

        /**
         * Copies all four fields; the copy constructor and setSegmentsData rely on it, so any new
         * field must be copied here to survive copies.
         */
        public void copyValue(ExtraChargeValue value) {
            mValue = value.getIncrementValue();
            mFactor = value.getFactor();
            mPassengers = value.getPassengers();
            mPassengerCount = value.getPassengerCount();
        }
    }
}
