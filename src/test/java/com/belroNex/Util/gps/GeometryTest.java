package com.belroNex.Util.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.belroNex.API.Entities.GPSPoint;
import com.belroNex.API.Entities.Zone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Zone bounds as the server sends them, and the point-in-zone rule that zone auto-join rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeometryTest {

    private static GPSPoint[] bounds(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        GPSPoint[] points = new GPSPoint[array.length()];
        for (int i = 0; i < array.length(); i++) {
            points[i] = new GPSPoint();
            points[i].fromJSONObject(array.getJSONObject(i));
        }
        return points;
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void insideFollowsTheZoneBoundsIncludingConcaveOnes() throws Exception {
        // An L-shaped zone: the notch at the top right is outside.
        GPSPoint[] zone = bounds("[{\"lat\":51.0,\"lng\":0.0},{\"lat\":51.2,\"lng\":0.0},{\"lat\":51.2,\"lng\":0.1},"
                + "{\"lat\":51.1,\"lng\":0.1},{\"lat\":51.1,\"lng\":0.2},{\"lat\":51.0,\"lng\":0.2}]");
        assertTrue(Geometry.inside(zone, at(51.05, 0.05)));
        assertTrue(Geometry.inside(zone, at(51.05, 0.15)));
        assertFalse(Geometry.inside(zone, at(51.15, 0.15)));
        assertFalse(Geometry.inside(zone, at(50.9, 0.05)));
        assertFalse(Geometry.inside(new GPSPoint[0], at(51.05, 0.05)));
    }

    private static Location at(double lat, double lng, float accuracy) {
        Location location = at(lat, lng);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aFixCountsAsInTheZoneOnlyWhenItsAccuracyKeepsItInside() throws Exception {
        // City Centre of the stand-in's seed: its east edge is 33 m from the first point
        Zone zone = new Zone();
        zone.fromJSONObject(new JSONObject("{\"id\":1,\"bounds\":[{\"lat\":53.476,\"lng\":-2.252},{\"lat\":53.486,\"lng\":-2.252},"
                + "{\"lat\":53.486,\"lng\":-2.236},{\"lat\":53.476,\"lng\":-2.236}]}"));
        assertEquals(33, Geometry.distance(zone.getBounds(), at(53.481, -2.2365)), 1);
        assertEquals(111, Geometry.distance(zone.getBounds(), at(53.487, -2.244)), 1);
        assertEquals(Zone.InZone.Inside, zone.inZone(at(53.481, -2.2365, 20)));
        assertEquals(Zone.InZone.NotInDistance, zone.inZone(at(53.481, -2.2365, 50)));
        assertEquals(Zone.InZone.Outside, zone.inZone(at(53.487, -2.244, 0)));
    }
}
