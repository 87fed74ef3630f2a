package com.belroNex.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belroNex.API.Entities.GPSPoint;
import com.belroNex.API.Entities.Zone;
import com.belroNex.AppHost;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Views.HomeView;
import com.belroNex.jobs.ZonesTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dispatch.DispatchServer;

/**
 * The zone bounds kept on the device (SQLite zones/zone_points) are refreshed at login only when
 * the server's zones etag differs from the stored one, asking for the zones updated since, 50 a
 * page, until a page comes back short.
 */
@RunWith(RobolectricTestRunner.class)
public class ZonesEtagTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host == null) return;
        ZonesTest.end(host);
        host.server.stop();
    }

    /** The app is closed, opened again on the same device and the driver logs in. */
    private void loginAgain() throws Exception {
        ZonesTest.end(host);
        host.start();
        host.login("07700900007", "1234", "V3");
        assertNotNull(host.waitForScreen(HomeView.class, 10000));
    }

    /** "where limit" of each zones/bounds request from the index on. */
    private List<String> boundsRequests(int from) {
        List<DispatchServer.Event> events = host.server.events("zones/bounds");
        List<String> out = new ArrayList<String>();
        for (DispatchServer.Event e : events.subList(Math.min(from, events.size()), events.size()))
            out.add(e.query.get("zones.where") + " " + e.query.get("zones.limit"));
        return out;
    }

    private static Zone zone(int id) {
        for (Zone z : belroNexDatabase.getInstance().getZones()) if (z.getID() == id) return z;
        return null;
    }

    private static String bounds(Zone zone) {
        StringBuilder s = new StringBuilder();
        for (GPSPoint p : zone.getBounds()) s.append(p.getLatitude()).append(',').append(p.getLongitude()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void boundsAreFetchedSinceTheStoredEtagPageByPageAndOnlyWhenTheEtagMoved() throws Exception {
        host = new AppHost(0);
        assertNotNull(host.startLoggedIn());
        // a new device: everything, one short page
        assertEquals(Arrays.asList("updated;gt0 50,0"), boundsRequests(0));
        assertEquals(4, belroNexDatabase.getInstance().getZones().length);
        assertEquals("53.476,-2.252 53.486,-2.252 53.486,-2.236 53.476,-2.236", bounds(zone(1)));
        assertEquals(1, belroNexDriverPreference.getInstance(host.application).getZonesEtag());

        // the office redraws Piccadilly and adds 50 zones: 51 changed, more than a page
        host.server.setZoneBounds(2, 53.47, -2.24, 53.49, -2.24, 53.49, -2.22);
        int etag = 0;
        for (int id = 5; id < 55; id++) etag = host.server.setZoneBounds(id, 51.0, 0.0, 51.1, 0.0, 51.1, 0.1);
        loginAgain();
        assertEquals(Arrays.asList("updated;gt1 50,0", "updated;gt1 50,50"), boundsRequests(1));
        assertEquals(54, belroNexDatabase.getInstance().getZones().length);
        assertEquals("53.47,-2.24 53.49,-2.24 53.49,-2.22", bounds(zone(2)));
        assertEquals("53.476,-2.252 53.486,-2.252 53.486,-2.236 53.476,-2.236", bounds(zone(1)));
        assertEquals(etag, belroNexDriverPreference.getInstance(host.application).getZonesEtag());

        // nothing changed since: no request
        loginAgain();
        assertEquals(Collections.<String>emptyList(), boundsRequests(3));
        assertEquals(54, belroNexDatabase.getInstance().getZones().length);
    }
}
