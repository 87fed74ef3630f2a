package com.belroNex.jobs;

import com.belroNex.AppHost;
import com.belroNex.Driver.ViewFactory;
import com.belroNex.Net.ConnectionManager;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Ends the app after a test as Android does: the activity is destroyed, then the service, whose
 * stop clears the app's singletons; then the stand-in stops. On a device the process would end
 * too; Robolectric keeps one class loader for every test, so without this the next test would
 * start from this one's preferences, API and connections.
 */
public final class ProcessEnd {

    private static final String[] SINGLETONS = {
            "Driver.belroNexDriverPreference", "API.API", "API.Entities.ClientConfig", "API.Entities.PushedConfig",
            "API.Entities.Driverauth", "Net.ConnectionManager", "Net.ConnectionBackup", "Data.belroNexDatabase",
            "Util.AlertManager", "Util.ThemeManager", "Util.LocaleManager", "Util.MapDownloader", "Util.SMS",
            "Net.SmsReceiver", "Net.APNManager" };

    private ProcessEnd() {
    }

    public static void after(AppHost host) throws Exception {
        if (host == null) return;
        try {
            if (host.controller != null) host.controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // the app may already have finished itself
        }
        if (host.service != null) {
            // signed out first, the service's onDestroy runs its stop at once instead of after an
            // offline request whose late answer could reach into the next test
            if (host.service.get().API() != null) ReflectionHelpers.setField(host.service.get().API(), "mAuthenticated", false);
            try {
                host.service.destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        host.server.stop();
        // an answer still on its way when the activity went may have made the screens' factory again
        Thread.sleep(200);
        if (ViewFactory.hasInstance()) ViewFactory.clear();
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
        ReflectionHelpers.setStaticField(com.belroNex.Driver.belroNexActivity.class, "mService", null);
        ReflectionHelpers.setStaticField(ConnectionManager.class, "mStopped", false);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
