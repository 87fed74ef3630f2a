/*
 * A LocationListener with an extra callback that receives a Location directly.
 */
package com.belroNex.Util.gps;

import android.location.Location;
import android.location.LocationListener;

public interface belroNexLocationListener extends LocationListener {

    void onRawLocationChanged(Location location);

}
