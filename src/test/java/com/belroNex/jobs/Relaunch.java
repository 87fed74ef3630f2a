package com.belroNex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;

import com.belroNex.AppHost;
import com.belroNex.DriverMC.belroNexActivityImpl;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Android's part when the app's activity finishes itself to restart (a theme change): the
 * activity is destroyed, the service starts the activity again and Android launches it, its base
 * context answering for the activity as in AppHost.start.
 */
final class Relaunch {

    private Relaunch() {
    }

    static belroNexActivityImpl afterFinish(AppHost host) {
        host.controller.pause().stop().destroy();
        // the service starts the activity half a second after the old one has gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent intent;
        do {
            intent = shadowOf(host.application).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(belroNexActivityImpl.class.getName())));
        if (intent == null) throw new AssertionError("the service started no activity");
        host.controller = Robolectric.buildActivity(belroNexActivityImpl.class, intent);
        Context base = host.controller.get().getBaseContext();
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ReflectionHelpers.ClassParameter.from(Context.class, host.controller.get()));
        Object[] services = ReflectionHelpers.getField(base, "mServiceCache");
        for (int i = 0; i < services.length; i++) {
            if (services[i] instanceof LayoutInflater) services[i] = ((LayoutInflater) services[i]).cloneInContext(host.controller.get());
        }
        host.controller.setup();
        host.idle();
        return host.controller.get();
    }
}
