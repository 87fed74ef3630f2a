/*
 * Takes a fix and the previous one; returns the fix to keep, or null.
 */
package com.belroNex.Util.gps;

import android.location.Location;

public interface IGPSFilter {
	Location filter(Location current, Location last);
}
