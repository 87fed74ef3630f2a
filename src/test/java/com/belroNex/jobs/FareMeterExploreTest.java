package com.belroNex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.belroNex.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FareMeterExploreTest {
    AppHost host;

    @After
    public void tearDown() { if (host != null) host.stop(); }

    void print(String step) {
        View screen = host.visibleScreen();
        System.out.println("== after " + step + ": " + (screen == null ? "no screen" : screen.getClass().getSimpleName()));
        for (String text : AppHost.texts(host.activity().getWindow().getDecorView())) System.out.println("   " + text.replace('\n', ' '));
    }

    void drive(double lat, double lng) { drive(lat, lng, 12); }
    void drive(double lat, double lng, float speed) {
        LocationManager lm = (LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(5); l.setSpeed(speed); l.setTime(System.currentTimeMillis());
        System.out.println("LISTENERS " + shadowOf(lm).getLocationUpdateListeners());
        shadowOf(lm).simulateLocation(l);
    }

    @Test
    public void explore() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "meter_type", "Galsaren");
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) host.application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("GALSAREN 1");
        shadowOf(device).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singletonList(device)));
        host.startLoggedIn();
        host.waitFor(() -> false, 3000);
        print("login");
        System.out.println("METER " + com.belroNex.Util.Meter.belroNexMeterManager.getInstance());
    }
}
