package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.belroNex.AppHost;
import com.belroNex.Views.DestionationRequestView;
import com.belroNex.Views.HomeOptionsView;
import com.belroNex.Views.HomeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.DispatchServer;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/** J15: a go-home destination request for a zone, added and removed from the home options. */
@RunWith(RobolectricTestRunner.class)
public class DestinationRequestTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    @Test
    public void theDriverAddsAGoHomeRequestForAZoneAndRemovesIt() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        openOptions();
        assertEquals("Destination request", tile(0));
        clickTile(0);
        host.waitForScreen(DestionationRequestView.class, 3000);
        WheelView zones = (WheelView) host.view("destination_request_zone_list");
        // the default entry, then the zones by title
        assertTrue(host.waitFor(() -> item(zones, 4).equals("Salford Quays"), 3000));
        assertEquals("Select a zone", item(zones, 0));
        assertEquals("Airport", item(zones, 1));
        assertEquals("Piccadilly", item(zones, 3));
        zones.setCurrentItem(3, false);
        host.click("destination_request_ok_button");

        assertTrue(host.waitFor(() -> host.server.events("destinationRequest/add").size() == 1, 3000));
        DispatchServer.Event add = host.server.events("destinationRequest/add").get(0);
        assertEquals("2", add.param("zone_id"));
        assertEquals(53.4774, Double.parseDouble(add.param("lat")), 1e-6);
        assertEquals(1, host.server.driverState(7).get("destinationRequest").getAsInt());
        host.waitForScreen(HomeView.class, 3000);

        openOptions();
        assertEquals("Remove destination request", tile(0));
        clickTile(0);
        assertTrue(host.waitFor(() -> host.server.driverState(7).get("destinationRequest").getAsInt() == 0, 3000));
        assertEquals(1, host.server.events("destinationRequest/remove").size());
        assertNotNull(host.waitForScreen(HomeView.class, 3000));
        openOptions();
        assertEquals("Destination request", tile(0));
    }

    private void openOptions() throws Exception {
        host.click("home_options_button");
        host.waitForScreen(HomeOptionsView.class, 3000);
    }

    private String tile(int position) throws Exception {
        GridView grid = (GridView) host.view("home_options_grid");
        host.idle();
        return AppHost.texts(grid.getAdapter().getView(position, null, grid)).get(0);
    }

    private void clickTile(int position) {
        GridView grid = (GridView) host.view("home_options_grid");
        grid.performItemClick(null, position, position);
        host.idle();
    }

    private static String item(WheelView wheel, int index) {
        ArrayWheelAdapter<?> adapter = org.robolectric.util.ReflectionHelpers.getField(wheel, "mViewAdapter");
        return adapter == null || adapter.getItemsCount() <= index ? "" : String.valueOf(adapter.getItems()[index]);
    }
}
