package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;

import com.belroNex.AppHost;
import com.belroNex.FirebaseAnalyticsShadow;
import com.belroNex.Net.APNManager;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfflineView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;

/** J19: the background work, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(true);
    }

    @Test
    public void theServiceRunsInTheForegroundWhileTheScreenIsAwayAndStopsWithTheApp() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        assertNotNull("foreground with its notification", shadowOf(host.service.get()).getLastForegroundNotification());
        assertFalse(shadowOf(host.service.get()).isForegroundStopped());

        // the screen goes away; the service keeps the office in sync
        host.controller.pause().stop();
        int before = host.server.events("/drivers/7").size();
        host.server.setValue("config", "offline_sync_delay", 500);
        assertTrue(host.waitFor(() -> host.server.events("/drivers/7").size() >= before + 2, 15000));
        host.controller.start().resume();

        // logging out stops the app: the service stops itself, tells the office and leaves the foreground
        host.click("home_unavailable_button");
        assertNotNull(host.waitForScreen(OfflineView.class, 5000));
        host.click("offline_logout_button");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> shadowOf(host.service.get()).isStoppedBySelf(), 5000));
        host.service.destroy();
        assertTrue(host.waitFor(() -> host.server.token(7) == null, 5000));
        assertEquals(3, host.server.driverReason(7));
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        host.service = null;
    }

    @Test
    public void anSmsFromTheOfficeIsTakenAsItsSyncReply() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        assertTrue(host.waitFor(() -> "Messages (1)".equals(((Button) host.view("home_messages_alert_button")).getText().toString()), 5000));

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] { deliverPdu("###{\"response\":{\"driver\":{\"id\":7,\"status\":3,\"reason\":6,\"message_count\":4,\"t\":9999999999999}}}") });
        sms.putExtra("format", "3gpp");
        host.application.sendOrderedBroadcast(sms, null);
        assertTrue(host.waitFor(() -> "Messages (4)".equals(((Button) host.view("home_messages_alert_button")).getText().toString()), 5000));
    }

    @Test
    public void aSyncAskingForTheLogSendsTheReportToTheOffice() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "offline_sync_delay", 500);
        host.startLoggedIn();
        // the report address, a setting, points at this machine's stand-in
        ACRA.getConfig().setFormUri("http://" + host.server.host() + "/common/log/driver");
        assertTrue(host.server.events("/common/log/driver").isEmpty());

        host.server.sendLog(7);
        assertTrue(host.waitFor(() -> !host.server.events("/common/log/driver").isEmpty(), 20000));
        JsonObject report = JsonParser.parseString(host.server.events("/common/log/driver").get(0).param("body")).getAsJsonObject();
        assertTrue(report.get("STACK_TRACE").getAsString().contains("Forced exception for log reporting"));
        assertTrue(report.get("CUSTOM_DATA").toString().contains("LastAPICallUrl"));
        assertFalse("the excluded keys stay out", report.get("SHARED_PREFERENCES").toString().contains("fleet2024"));
    }

    @Test
    public void theDriversScreensAndStepsGoToAnalytics() throws Exception {
        host = new AppHost(0);
        FirebaseAnalyticsShadow.events.clear();
        host.startLoggedIn();
        assertTrue(host.waitFor(() -> FirebaseAnalyticsShadow.events.contains("HOME"), 5000));
        assertTrue(FirebaseAnalyticsShadow.events.contains("APP_VERSIONS {ANDROID_VERSION=Android SDK: 35 (15), APP_BUILD_VERSION=11.92, COMPANY=Demo Cars}"));
        assertEquals("1001", FirebaseAnalyticsShadow.userProperties.get("COMPANY_ID"));
        assertEquals("V3", FirebaseAnalyticsShadow.userProperties.get("VEHICLE_ID"));

        host.click("home_unavailable_button");
        assertNotNull(host.waitForScreen(OfflineView.class, 5000));
        assertTrue(FirebaseAnalyticsShadow.events.contains("BUSY {}"));
    }

    @Test
    public void theCompanysAccessPointIsPutOnTheDeviceAndPreferred() throws Exception {
        host = new AppHost(0);
        Apns apns = Robolectric.buildContentProvider(Apns.class).create("telephony").get();
        host.startLoggedIn();

        APNManager.getInstance().initialize(host.service.get());
        assertTrue(host.waitFor(() -> apns.preferred != null, 5000));
        assertEquals(1, apns.inserted.size());
        assertEquals("internet", apns.inserted.get(0).getAsString("apn"));
        assertEquals("23415", apns.inserted.get(0).getAsString("numeric"));
        assertEquals("Demo APN", apns.inserted.get(0).getAsString("name"));
        assertEquals(Long.valueOf(1), apns.preferred.getAsLong("apn_id"));
        assertEquals("demo-api-key-1001", host.server.events("/clients/apn").get(0).param("client_api_key"));
    }

    @Test
    public void aSpoofedPositionIsReportedWithTheSync() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "fake_gps_action", 1);
        host.server.setValue("config", "offline_sync_delay", 500);
        // developer options on and another app that may mock locations, as the check looks for
        Settings.Secure.putInt(host.application.getContentResolver(), "development_settings_enabled", 1);
        PackageInfo mocker = new PackageInfo();
        mocker.packageName = "org.example.fakegps";
        mocker.applicationInfo = new android.content.pm.ApplicationInfo();
        mocker.applicationInfo.packageName = mocker.packageName;
        mocker.requestedPermissions = new String[] { "android.permission.ACCESS_MOCK_LOCATION" };
        shadowOf(host.application.getPackageManager()).installPackage(mocker);
        host.startLoggedIn();
        assertTrue(host.server.events("/drivers/7").stream().noneMatch(e -> e.query.containsKey("gf")));

        LocationManager lm = (LocationManager) host.service.get().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.4801);
        fix.setLongitude(-2.2431);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setMock(true);
        shadowOf(lm).simulateLocation(fix);
        assertTrue(host.waitFor(() -> {
            for (DispatchServer.Event e : host.server.events("/drivers/7")) if ("1".equals(e.query.get("gf"))) return true;
            return false;
        }, 5000));
        assertTrue("reported, not logged out", host.visibleScreen() instanceof HomeView);
    }

    /** The device's APN table (content://telephony/carriers), empty at first. */
    public static class Apns extends ContentProvider {
        final List<ContentValues> inserted = new ArrayList<ContentValues>();
        volatile ContentValues preferred;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return new android.database.MatrixCursor(new String[] { "_id" });
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            if (uri.getPath().endsWith("preferapn")) preferred = values;
            return 1;
        }
    }

    /** A GSM SMS-DELIVER PDU with the text in the default 7-bit alphabet. */
    static byte[] deliverPdu(String text) {
        List<Integer> septets = new ArrayList<Integer>();
        for (char c : text.toCharArray()) {
            switch (c) {
            case '{': septets.add(0x1B); septets.add(0x28); break;
            case '}': septets.add(0x1B); septets.add(0x29); break;
            case '_': septets.add(0x11); break;
            case '@': septets.add(0x00); break;
            case '$': septets.add(0x02); break;
            default: septets.add((int) c);
            }
        }
        byte[] packed = new byte[(septets.size() * 7 + 7) / 8];
        for (int i = 0; i < septets.size(); i++) {
            int bit = i * 7, at = bit / 8, shift = bit % 8, s = septets.get(i);
            packed[at] |= (byte) (s << shift);
            if (shift > 1) packed[at + 1] |= (byte) (s >> (8 - shift));
        }
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        int[] head = { 0x00, 0x04, 0x0C, 0x91, 0x44, 0x77, 0x00, 0x09, 0x00, 0x00, 0x00, 0x00,
                0x62, 0x21, 0x51, 0x32, 0x00, 0x00, 0x00, septets.size() };
        for (int b : head) pdu.write(b);
        pdu.write(packed, 0, packed.length);
        return pdu.toByteArray();
    }
}
