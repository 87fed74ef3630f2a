/*
 * Passes a new fix through only if it is not old and reports an accuracy within the configured
 * limit; otherwise returns null.
 */
package com.belroNex.Util.gps.filters;

import android.location.Location;
import android.util.Log;

import com.belroNex.Util.LocationUtils;
import com.belroNex.Util.gps.IGPSFilter;

public class DefaultGPSFilter implements IGPSFilter {
    private static final String TAG = "DefaultGPSFilter";
    private final float mAccuracy;

    public DefaultGPSFilter(float accuracy) {
        mAccuracy = accuracy;
    }

    @Override
    public Location filter(Location newData, Location oldData) {
        if (newData == null) return newData;

        if (LocationUtils.isLocationOld(newData)) {
            Log.w(TAG, "Location is invalid.");
            return null;
        }

        // Accuracy is a radius in metres. With a limit of 20, a fix at 15 passes, while 25 or no
        // accuracy at all is rejected.
        if (newData.hasAccuracy() && newData.getAccuracy() <= mAccuracy) {
            return newData;
        }

        Log.w(TAG, "Location accuracy is invalid." + Float.toString(newData.getAccuracy()));

        return null;
    }
}
