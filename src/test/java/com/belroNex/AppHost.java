package com.belroNex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.belroNexActivityImpl;
import com.belroNex.DriverMC.belroNexServiceImpl;
import com.belroNex.Driver.ViewFactory;
import com.belroNex.Net.ConnectionManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import dispatch.DispatchServer;

/**
 * The host's part of running the app on Robolectric: the dispatch stand-in on a loopback port, the
 * permissions a user grants, the service started and bound as Android does it, and the main looper
 * turned while the app's network threads answer.
 */
public class AppHost {

    public final DispatchServer server;
    public final Application application;
    public ActivityController<belroNexActivityImpl> controller;
    public ServiceController<belroNexServiceImpl> service;

    public AppHost(int port) throws Exception {
        server = new DispatchServer(new File("stubs/dispatch-server/seed.json"));
        server.start(port);
        application = org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(application).grantPermissions(info.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        // the device plays every sound the app asks for, one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Launches the activity. The activity starts and binds the service; Android then creates it and
     * runs its start command before it answers the binding, so that is done here ahead of time.
     */
    public belroNexActivityImpl start() {
        Intent intent = new Intent(application, belroNexServiceImpl.class);
        service = Robolectric.buildService(belroNexServiceImpl.class, intent).create().startCommand(0, 1);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, belroNexServiceImpl.class), service.get().onBind(intent));
        controller = launch(belroNexActivityImpl.class, null);
        idle();
        return controller.get();
    }

    /**
     * Launches an activity as Android does. On a device an activity's base context answers for the
     * activity (its outer context), so views inflated through it take the activity's theme;
     * Robolectric leaves the application there.
     */
    public static <A extends android.app.Activity> ActivityController<A> launch(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent);
        Context base = controller.get().getBaseContext();
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ReflectionHelpers.ClassParameter.from(Context.class, controller.get()));
        Object[] services = ReflectionHelpers.getField(base, "mServiceCache");
        for (int i = 0; i < services.length; i++) {
            if (services[i] instanceof LayoutInflater) services[i] = ((LayoutInflater) services[i]).cloneInContext(controller.get());
        }
        return controller.setup();
    }

    public belroNexActivityImpl activity() {
        return controller.get();
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until the condition holds, at most timeoutMs of real time. */
    public boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        idle();
        return condition.call();
    }

    /** Waits until the visible screen is of the given class. */
    public <T> T waitForScreen(final Class<T> type, long timeoutMs) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(visibleScreen());
            }
        }, timeoutMs);
        return type.cast(visibleScreen());
    }

    /** The screen shown in main_container, or null. */
    public View visibleScreen() {
        ViewGroup container = (ViewGroup) activity().findViewById(com.belroNex.DriverMC.R.id.main_container);
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) return child;
        }
        return null;
    }

    /** The texts of the visible text views below the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) texts.add(text.getText().toString());
            else if (text.getHint() != null && text.getHint().length() > 0) texts.add("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** A Bluetooth device paired with the phone, as the Bluetooth settings list it. */
    public android.bluetooth.BluetoothDevice pairedDevice(String address, String name) {
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
        java.util.Set<android.bluetooth.BluetoothDevice> bonded = new java.util.LinkedHashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** One stroke of a finger across a signature pad: down, a move, up. */
    public static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        int w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.8f, h * 0.6f, 0));
    }

    /** The view with that id name on the activity's window. */
    public View view(String idName) {
        int id = application.getResources().getIdentifier(idName, "id", application.getPackageName());
        View view = id == 0 ? null : activity().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on this screen");
        return view;
    }

    public void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
        idle();
    }

    public void click(String idName) {
        if (!view(idName).performClick()) throw new IllegalStateException(idName + " did not take the click");
        idle();
    }

    /** Company setup on AdminLoginView as a new user does it, against this stand-in. */
    public void setUpCompany(String companyId, String password) throws Exception {
        waitForScreen(com.belroNex.Views.AdminLoginView.class, 5000);
        click("admin_login_policy_agree_button");
        type("admin_login_host", server.host());
        type("admin_login_companyid", companyId);
        type("admin_login_password", password);
        click("admin_login_button");
    }

    /** Driver login on LoginView. */
    public void login(String phone, String password, String vehicle) throws Exception {
        waitForScreen(com.belroNex.Views.LoginView.class, 10000);
        type("login_phone_numner", phone);
        type("login_password", password);
        type("login_vehicle", vehicle);
        click("login_button");
    }

    /** Starts the app and logs Ann (driver 7 of the seed) in; returns when HomeView shows. */
    public com.belroNex.Views.HomeView startLoggedIn() throws Exception {
        start();
        setUpCompany("1001", "fleet2024");
        login("07700900007", "1234", "V3");
        return waitForScreen(com.belroNex.Views.HomeView.class, 10000);
    }

    private static final String[] SINGLETONS = {
            "Driver.belroNexDriverPreference", "API.API", "API.Entities.ClientConfig", "API.Entities.PushedConfig",
            "API.Entities.Driverauth", "Net.ConnectionManager", "Net.ConnectionBackup", "Data.belroNexDatabase",
            "Util.AlertManager", "Util.ThemeManager", "Util.LocaleManager", "Util.MapDownloader", "Util.SMS",
            "Net.SmsReceiver", "Net.APNManager" };

    /**
     * Ends the app after a test as Android does: the activity is destroyed, then the service, whose
     * onDestroy tells the office the driver has gone (when tellOffice; else signed out first, its stop
     * runs at once instead of after an offline request whose late answer could reach into the next
     * test) and clears the app's singletons; then the stand-in stops. On a device the process would
     * end too; Robolectric keeps one class loader for every test of a JVM, so without this the next
     * test would start from this one's preferences, API and connections.
     */
    public void end(boolean tellOffice) throws Exception {
        try {
            if (controller != null) controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // the app may already have finished itself
        }
        if (service != null) {
            if (!tellOffice && service.get().API() != null) ReflectionHelpers.setField(service.get().API(), "mAuthenticated", false);
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
                // already destroyed by the test
            }
            long end = System.currentTimeMillis() + 5000;
            while (tellOffice && ReflectionHelpers.getStaticField(ConnectionManager.class, "mInstance") != null && System.currentTimeMillis() < end) {
                try {
                    idle();
                } catch (RuntimeException ignored) {
                    // a screen's late UI task finding its activity gone
                }
                Thread.sleep(20);
            }
        }
        server.stop();
        // an answer still on its way when the activity went may have made the screens' factory
        // again; the next start would take it for a second running activity
        Thread.sleep(200);
        if (ViewFactory.hasInstance()) ViewFactory.clear();
        if (tellOffice) return;
        // what the service's stop leaves, the end of the process would take: the API and the other
        // lazily made singletons, and the activity's crash handler on the threads still running
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName("com.belroNex." + name);
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == type) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ReflectionHelpers.setStaticField(belroNexActivity.class, "mService", null);
        ReflectionHelpers.setStaticField(ConnectionManager.class, "mStopped", false);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Android's part when the app's activity finishes itself to restart (a theme change): the
     * activity is destroyed, the service starts the activity again and Android launches it.
     */
    public belroNexActivityImpl relaunch() {
        controller.pause().stop().destroy();
        // the service starts the activity half a second after the old one has gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent intent;
        do {
            intent = shadowOf(application).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(belroNexActivityImpl.class.getName())));
        if (intent == null) throw new AssertionError("the service started no activity");
        controller = launch(belroNexActivityImpl.class, intent);
        idle();
        return controller.get();
    }

    public void stop() {
        try {
            if (controller != null) controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // the app may already have finished itself
        }
        server.stop();
    }
}
