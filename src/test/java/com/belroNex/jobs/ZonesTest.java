package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.belroNex.AppHost;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Net.ConnectionManager;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.MapDownloadView;
import com.belroNex.Views.MapsView;
import com.belroNex.Views.ZoneView;
import com.belroNex.Views.ZonesActivityView;
import com.belroNex.Views.ZonesClearView;
import com.belroNex.Widgets.MapControl;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import dispatch.DispatchServer;

/** J5: zones and maps, from the program's start against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZonesTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host == null) return;
        end(host);
        host.server.stop();
    }

    /** The app's singletons, gone with its process. */
    private static final String[] SINGLETONS = { "Driver.belroNexDriverPreference", "Driver.ViewFactory", "API.API",
            "API.Entities.ClientConfig", "API.Entities.PushedConfig", "API.Entities.Driverauth", "Net.ConnectionManager",
            "Net.ConnectionBackup", "Data.belroNexDatabase", "Util.AlertManager", "Util.ThemeManager", "Util.LocaleManager",
            "Util.MapDownloader", "Util.SMS", "Net.SmsReceiver", "Net.APNManager" };

    /**
     * Ends the app as Android does: the activity goes, then the service (whose end tells the office
     * and ends the process), and with the process the app's static state; its files (preferences,
     * database, storage card) stay. Robolectric keeps one class loader for all tests, so without
     * this the next start would meet this one's singletons.
     */
    public static void end(AppHost host) throws Exception {
        // nothing the dying app still throws is its own to report any more (here each crash report
        // fails on this host, which has no Apache HTTP client for the sender, and is reported again)
        ACRA.getErrorReporter().setEnabled(false);
        Thread.setDefaultUncaughtExceptionHandler(ReflectionHelpers.<Thread.UncaughtExceptionHandler>getField(host.activity(), "mDefaultExceptionHandler"));
        if (host.service.get().API() != null) host.service.get().API().mStarted = false;
        try {
            host.controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // the app may have finished itself
        }
        try {
            host.service.destroy();
        } catch (RuntimeException ignored) {
            // already gone
        }
        host.waitFor(() -> ReflectionHelpers.getStaticField(ConnectionManager.class, "mInstance") == null, 5000);
        Thread.sleep(200);
        // and the reports still being sent die with the process
        long until = System.currentTimeMillis() + 5000;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(thread.getValue()).contains("org.acra."))
                thread.getKey().join(Math.max(1, until - System.currentTimeMillis()));
        }
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName("com.belroNex." + name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type)
                    ReflectionHelpers.setStaticField(field, null);
            }
        }
        ReflectionHelpers.setStaticField(belroNexActivity.class, "mService", null);
        ReflectionHelpers.setStaticField(ConnectionManager.class, "mStopped", false);
    }

    /** A GPS fix as the device's location service delivers it. */
    private void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Wi-Fi comes or goes, as the device announces it. */
    private void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        if (connected) {
            shadowOf(manager).setActiveNetworkInfo(wifi);
            host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.idle();
        }
    }

    /** Lets the device's clock run on, so delayed work (the screens' refresh timers) comes due. */
    private void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The requests of that method whose path ends so, as the stand-in got them. */
    private List<DispatchServer.Event> events(String method, String path) {
        List<DispatchServer.Event> out = new ArrayList<DispatchServer.Event>();
        for (DispatchServer.Event e : host.server.events(path)) if (e.method.equals(method) && e.path.endsWith(path)) out.add(e);
        return out;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row of the visible screen's list (or grid) that shows the text. */
    private void tapRow(String text) {
        AdapterView<?> list = find(host.visibleScreen(), AdapterView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                host.idle();
                return;
            }
        }
        throw new IllegalStateException("no row " + text + " in " + AppHost.texts(list));
    }

    private boolean shows(View view, String... texts) {
        return AppHost.texts(view).containsAll(Arrays.asList(texts));
    }

    /** The rows of the home screen's zone list as it draws them (the screen may be under an offer). */
    private static List<String> homeZones(HomeView home) {
        ListView list = (ListView) home.findViewById(com.belroNex.DriverMC.R.id.home_zones_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.addAll(AppHost.texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    @Test
    public void homeListsMyZonesAndJoinsTheZoneTheGpsFixLiesIn() throws Exception {
        host = new AppHost(0);
        HomeView home = host.startLoggedIn();
        // Ann is offline in City Centre: no place in its queue of 1 (Bob), 2 jobs waiting
        assertTrue(AppHost.texts(home).toString(), host.waitFor(() -> shows(home, "CITY CENTRE", "0/1 (2)"), 5000));

        host.click("home_available_button");
        assertTrue(host.waitFor(() -> host.server.driverStatus(7) == 1 && host.activity().isOnline(), 5000));
        fix(53.4774, -2.2290, 10); // Piccadilly
        assertTrue(host.waitFor(() -> events("POST", "zones/join").size() == 1, 5000));
        assertEquals("2", events("POST", "zones/join").get(0).param("ids"));
        assertEquals(Collections.singleton(2), host.server.driverZones(7));
        assertTrue(homeZones(home).toString(), host.waitFor(() -> homeZones(home).equals(Arrays.asList("PICCADILLY", "1/1 (1)")), 5000));

        elapse(1100); // the location service hands on one fix a second
        fix(53.4000, -2.2000, 10); // in no zone: Piccadilly is left
        assertTrue(host.waitFor(() -> events("POST", "zones/join").size() == 2, 5000));
        assertEquals("", events("POST", "zones/join").get(1).param("ids"));
        assertTrue(host.server.driverZones(7).isEmpty());
        assertTrue(homeZones(home).toString(), host.waitFor(() -> homeZones(home).isEmpty(), 5000));
    }

    @Test
    public void zoneActivityShowsTheZonesAZoneShowsItsQueueAndClearingTakesMeOut() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "enable_clear_zones", 1);
        host.startLoggedIn();

        host.click("home_zones_button");
        ZonesActivityView activity = host.waitForScreen(ZonesActivityView.class, 5000);
        elapse(20);
        // each zone with its free drivers and its jobs
        assertTrue(AppHost.texts(activity).toString(), host.waitFor(() -> shows(activity,
                "City Centre", "Piccadilly", "Salford Quays", "Airport") && AppHost.texts(activity).indexOf("City Centre") > 0, 5000));
        List<String> texts = AppHost.texts(activity);
        int row = texts.indexOf("City Centre");
        assertEquals(Arrays.asList("City Centre", "1", "2"), texts.subList(row, row + 3));

        tapRow("City Centre");
        ZoneView zone = host.waitForScreen(ZoneView.class, 5000);
        assertTrue(AppHost.texts(zone).toString(), host.waitFor(() -> shows(zone, "City Centre", "1", "D8", "Available"), 5000));
        assertEquals("3", events("GET", "zones/1").get(0).param("extended"));

        host.click("zone_home_button");
        host.waitForScreen(HomeView.class, 5000);
        host.click("home_options_button");
        tapRow("Clear zones");
        ZonesClearView clear = host.waitForScreen(ZonesClearView.class, 5000);
        ListView list = find(clear, ListView.class);
        assertTrue(host.waitFor(() -> list.getCount() == 1 && shows(clear, "City Centre"), 5000));
        assertTrue(list.isItemChecked(0));
        // cancelling the confirmation leaves the zone ticked
        tapRow("City Centre");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(list.isItemChecked(0));
        assertTrue(events("POST", "drivers/7/zones/1").isEmpty());
        tapRow("City Centre");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear zones", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> host.server.driverZones(7).isEmpty(), 5000));
        assertEquals("0", events("POST", "drivers/7/zones/1").get(0).param("eligible"));
        assertTrue(host.waitFor(() -> !list.isItemChecked(0), 5000));
    }

    @Test
    public void theMapWaitsForTheMapDownloadUntilItFailsThenShowsMeAndTheZonesFromTheTilesOnTheCard() throws Exception {
        // the device has a storage card holding a map archive with the tile around Piccadilly
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Point pixel = TileSystem.LatLongToPixelXY(53.4774, -2.2290, 15, null);
        Point xy = TileSystem.PixelXYToTileXY(pixel.x, pixel.y, null);
        MapTile tile = new MapTile(15, xy.x, xy.y);
        File archive = new File(Environment.getExternalStorageDirectory(), "osmdroid/city.zip");
        archive.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry(TileSourceFactory.DEFAULT_TILE_SOURCE.getTileRelativeFilenameString(tile)));
            ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
        // the office has maps fetched over Wi-Fi only, retried a second after a failure; the device
        // is on mobile data
        host = new AppHost(0);
        host.server.setValue("client_config", "map_wifi_only", 1);
        host.server.setValue("client_config", "map_timeout", 1);
        wifi(false);
        host.startLoggedIn();
        fix(53.4774, -2.2290, 10);
        assertTrue(host.waitFor(() -> host.activity().GPS().getLastLocation() != null, 5000));

        // the map waits on the download screen for Wi-Fi
        host.click("home_options_button");
        tapRow("Map");
        MapDownloadView download = host.waitForScreen(MapDownloadView.class, 5000);
        assertNotNull(String.valueOf(host.visibleScreen()), download);
        assertTrue(AppHost.texts(download).toString(), shows(download, "Connect to Wi-Fi to download the map."));
        // on Wi-Fi the download goes to the archive's address, which cannot be reached here: after
        // its third try it gives up and the map opens
        wifi(true);
        MapsView maps = host.waitForScreen(MapsView.class, 10000);
        assertNotNull(String.valueOf(host.visibleScreen()), maps);
        assertFalse(host.activity().MapDownloader().isDownloading());
        assertEquals(0, host.activity().MapDownloader().getFilesLeft());

        Spinner zones = (Spinner) host.view("maps_zones");
        assertTrue(host.waitFor(() -> zones.getCount() == 5, 5000));
        HashSet<String> titles = new HashSet<String>();
        for (int i = 0; i < zones.getCount(); i++) titles.add(zones.getItemAtPosition(i).toString());
        assertEquals(new HashSet<String>(Arrays.asList("Current location", "City Centre", "Piccadilly", "Salford Quays", "Airport")), titles);
        // me, on the tiles of the card
        MapControl map = find(maps, MapControl.class);
        IGeoPoint center = map.getMapCenter();
        assertEquals(53.4774, center.getLatitude(), 0.001);
        assertEquals(-2.2290, center.getLongitude(), 0.001);
        ItemizedOverlay<?> markers = null;
        for (Overlay overlay : map.getOverlays()) if (overlay instanceof ItemizedOverlay) markers = (ItemizedOverlay<?>) overlay;
        assertEquals(1, markers.size());
        assertEquals(53.4774, markers.getItem(0).getPoint().getLatitude(), 0.0001);
        assertTrue(host.waitFor(() -> map.getTileProvider().getMapTile(tile) != null, 5000));

        // City Centre: its queue (Bob) on the map
        int cityCentre = 0;
        while (!"City Centre".equals(zones.getItemAtPosition(cityCentre).toString())) cityCentre++;
        zones.setSelection(cityCentre);
        host.idle();
        assertTrue(host.waitFor(() -> !events("GET", "zones/1").isEmpty(), 5000));
        final ItemizedOverlay<?> shown = markers;
        assertTrue(host.waitFor(() -> shown.size() == 1 && Math.abs(shown.getItem(0).getPoint().getLatitude() - 53.4810) < 0.0001, 5000));
        assertEquals(53.4810, map.getMapCenter().getLatitude(), 0.001);
        assertEquals(-2.2430, map.getMapCenter().getLongitude(), 0.001);
    }
}
