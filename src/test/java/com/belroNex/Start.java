package com.belroNex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belroNex.DriverMC.ActiveBookingTrackingActivityImpl;
import com.belroNex.DriverMC.belroNexActivityImpl;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

/**
 * The program's start on its host, Robolectric (README: Start): runs the dispatch stand-in on
 * 127.0.0.1:${start.port} (default 8080), starts the app as Android would, then carries out the
 * user's steps from ${start.steps}, separated by ';' (README lists them). While it waits and after
 * each step it does Android's part: the app's clock moves on with the time that passed, a service
 * that stopped itself is destroyed, a finished activity is destroyed, the activities the app
 * starts are launched, and a paired device accepts the pairing the app asks for, each change of its
 * bond state broadcast. After each step it prints the visible screen (its class and texts, a
 * showing dialog's first) and saves target/screen.png. Surefire runs it only when asked for with
 * -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private AppHost host;
    private ActivityController<ActiveBookingTrackingActivityImpl> tracking;
    private long clock = System.currentTimeMillis();
    /** The devices paired with the pair step, with the bond state last broadcast. */
    private final Map<BluetoothDevice, Integer> bonds = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        // a spinner tells its listener once, after the layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        host = new AppHost(Integer.getInteger("start.port", 8080));
        System.out.println("Dispatch stand-in on " + host.server.host() + " (type it as the host)");
        // a driver's phone has Bluetooth on
        shadowOf(((BluetoothManager) host.application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // the app's crash and log reports go to the office (@ReportsCrashes names an address not reachable here)
        ACRA.getConfig().setFormUri("http://" + host.server.host() + "/common/log/driver");
        host.start();
        run(2000);
        print("start");
        for (String step : System.getProperty("start.steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String[] parts = step.split(" ", 3);
            switch (parts[0]) {
                case "type":
                    if (reachable(find(parts[1]))) ((TextView) find(parts[1])).setText(parts.length > 2 ? parts[2] : "");
                    break;
                case "click":
                    click(find(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : 1);
                    break;
                case "tap":
                    tap(step.substring(4).trim());
                    break;
                case "sign":
                    if (reachable(find(parts[1]))) AppHost.sign(find(parts[1]));
                    break;
                case "select":
                    if (reachable(find(parts[1]))) select(find(parts[1]), Integer.parseInt(parts[2]));
                    break;
                case "back":
                    Dialog dialog = dialog();
                    if (dialog != null) dialog.onBackPressed();
                    else top().onBackPressed();
                    break;
                case "gps":
                    gps(step.substring(4).trim().split(" +"));
                    break;
                case "pair":
                    bonds.put(host.pairedDevice(parts[1], parts.length > 2 ? parts[2] : parts[1]), BluetoothDevice.BOND_BONDED);
                    break;
                case "office":
                    office(step.substring(7).trim().split(" +"));
                    break;
                case "wait":
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            run(parts[0].equals("wait") ? (long) (Double.parseDouble(parts[1]) * 1000) : 1500);
            print(step);
        }
        host.stop();
    }

    /** Lets the app run for ms of real time, its clock moving on with it, while Android does its part. */
    private void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            android();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Android's part: services that stopped themselves and finished activities go, started
     * activities come; a paired device accepts a pairing the app asks for (createBond), and each
     * change of its bond state (removeBond, createBond) is broadcast.
     */
    private void android() {
        for (Map.Entry<BluetoothDevice, Integer> bond : bonds.entrySet()) {
            shadowOf(bond.getKey()).setCreatedBond(true);
            int state = bond.getKey().getBondState();
            if (state == bond.getValue()) continue;
            host.application.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, bond.getKey())
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, bond.getValue())
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
            bond.setValue(state);
        }
        host.idle();
        if (host.service != null && shadowOf(host.service.get()).isStoppedBySelf()) {
            host.service.destroy();
            host.service = null;
        }
        if (tracking != null && tracking.get().isFinishing()) {
            tracking.pause().stop().destroy();
            tracking = null;
            if (!host.activity().isFinishing()) host.controller.restart().resume();
        }
        if (host.activity().isFinishing() && !host.activity().isDestroyed()) host.controller.pause().stop().destroy();
        for (Intent intent; (intent = shadowOf(host.application).getNextStartedActivity()) != null; ) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(belroNexActivityImpl.class.getName())) {
                // a launcher tap: the running activity comes forward, or a new one starts
                if (host.activity().isDestroyed()) host.controller = AppHost.launch(belroNexActivityImpl.class, intent);
            } else if (name.equals(ActiveBookingTrackingActivityImpl.class.getName()) && tracking == null) {
                host.controller.pause().stop();
                tracking = AppHost.launch(ActiveBookingTrackingActivityImpl.class, intent);
            } else {
                System.out.println("   (the app opens " + intent + ")");
            }
            host.idle();
        }
    }

    private Activity top() {
        return tracking != null ? tracking.get() : host.activity();
    }

    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Where a finger reaches: the showing dialog first, then the screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        if (!top().isDestroyed()) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View find(String idName) {
        int id = host.application.getResources().getIdentifier(idName, "id", host.application.getPackageName());
        for (View root : roots()) {
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("no view " + idName + " on this screen");
    }

    /** A finger reaches only a visible, enabled view; the start says when it does not. */
    private static boolean reachable(View view) {
        if (view.isShown() && view.isEnabled()) return true;
        System.out.println("   (" + (view.isShown() ? "disabled" : "hidden") + ": refused)");
        return false;
    }

    private void click(View view, int times) {
        if (!reachable(view)) return;
        for (int i = 0; i < times; i++) {
            view.performClick();
            host.idle();
        }
    }

    /** Taps the visible view, list row or button showing the text (else one whose text holds it). */
    private void tap(String text) {
        for (View root : roots()) {
            List<View> found = showing(root, text, false, new ArrayList<>());
            if (found.isEmpty()) found = showing(root, text, true, found);
            for (View view : found) {
                for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                    if (row.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) row.getParent();
                        int position = list.getPositionForView(row);
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                        return;
                    }
                    if (row.isClickable()) {
                        click(row, 1);
                        return;
                    }
                }
            }
        }
        System.out.println("   (nothing to tap shows \"" + text + "\")");
    }

    private static List<View> showing(View view, String text, boolean part, List<View> found) {
        if (!view.isShown()) return found;
        String shown = view instanceof TextView ? ((TextView) view).getText().toString().trim().toLowerCase() : "";
        if (part ? shown.contains(text.toLowerCase()) : shown.equalsIgnoreCase(text)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) showing(((ViewGroup) view).getChildAt(i), text, part, found);
        }
        return found;
    }

    private static void select(View view, int position) {
        if (view instanceof WheelView) ((WheelView) view).setCurrentItem(position, false);
        else if (view instanceof ViewPager) ((ViewPager) view).setCurrentItem(position);
        else ((AdapterView<?>) view).setSelection(position);
    }

    /** A fix from the phone's GPS: LAT LNG [ACCURACY SPEED]. */
    private void gps(String[] values) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(values[0]));
        location.setLongitude(Double.parseDouble(values[1]));
        location.setAccuracy(values.length > 2 ? Float.parseFloat(values[2]) : 10);
        location.setSpeed(values.length > 3 ? Float.parseFloat(values[3]) : 0);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** What the office does, by the stand-in's hook of that name (e.g. "office sendLog 7"). */
    private void office(String[] call) throws Exception {
        for (Method method : host.server.getClass().getMethods()) {
            if (!method.getName().equals(call[0]) || method.getParameterCount() != call.length - 1) continue;
            Object[] args = new Object[call.length - 1];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                String value = call[i + 1];
                args[i] = type == int.class || type == Object.class && value.matches("-?\\d+") ? Integer.valueOf(value)
                        : type == double.class ? Double.valueOf(value) : value;
            }
            System.out.println("   (the office: " + method.invoke(host.server, args) + ")");
            return;
        }
        throw new IllegalArgumentException("the stand-in has no " + call[0] + " taking " + (call.length - 1) + " values");
    }

    private void print(String step) throws Exception {
        Activity top = top();
        if (top.isDestroyed()) {
            System.out.println("== after " + step + ": no screen (the app has closed)");
            return;
        }
        View screen = tracking != null ? null : host.visibleScreen();
        System.out.println("== after " + step + ": " + (screen == null ? top.getClass().getSimpleName() : screen.getClass().getSimpleName()));
        for (View root : roots()) {
            for (String text : AppHost.texts(root)) System.out.println("   " + text.replace('\n', ' '));
        }
        View root = top.getWindow().getDecorView().getRootView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
