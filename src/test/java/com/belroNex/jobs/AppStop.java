package com.belroNex.jobs;

import com.belroNex.AppHost;
import com.belroNex.Driver.ViewFactory;
import com.belroNex.Net.ConnectionManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Ends the app as Android does when it goes: the activity is destroyed, then the service, whose
 * onDestroy tells the office the driver has gone and then clears the app's singletons; only then
 * the stand-in stops. Without it the next test of the same JVM would start from this one's state.
 */
final class AppStop {

    private AppStop() {
    }

    static void stop(AppHost host) throws Exception {
        try {
            if (host.controller != null) host.controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // the app may already have finished itself
        }
        if (host.service != null) {
            try {
                host.service.destroy();
            } catch (RuntimeException ignored) {
                // already destroyed by the test
            }
            long end = System.currentTimeMillis() + 5000;
            while (ReflectionHelpers.getStaticField(ConnectionManager.class, "mInstance") != null && System.currentTimeMillis() < end) {
                try {
                    host.idle();
                } catch (RuntimeException ignored) {
                    // a screen's late UI task finding its activity gone
                }
                Thread.sleep(20);
            }
        }
        host.server.stop();
        // an answer still on its way when the activity went may have made the screens' factory
        // again; the next start would take it for a second running activity
        Thread.sleep(200);
        if (ViewFactory.hasInstance()) ViewFactory.clear();
    }
}
