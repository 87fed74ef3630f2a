package com.belroNex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.belroNexMeterManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import dispatch.DispatchServer;

/**
 * What the fare-metering job tests share: the app on its host against the dispatch stand-in, the
 * host clock following real time, and reading the meter strip.
 */
abstract class MeterTestBase {

    AppHost host;

    /**
     * On a device the service's onDestroy ends by killing the process, which also drops the meter
     * manager's static listener queues that it has just cleared for good; in this JVM they would
     * stay null for every later start, so they are made anew as a new process would.
     */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(belroNexMeterManager.class, "mListeners", new ConcurrentLinkedQueue<IMeterListener>());
        ReflectionHelpers.setStaticField(belroNexMeterManager.class, "mCallListeners", new ConcurrentLinkedQueue<IMeterListener>());
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    /** The meter strip's figure. */
    String strip() {
        return text(R.id.active_booking_meter_notifier_meter);
    }

    String text(int id) {
        View view = host.activity().findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    DispatchServer.Event last(String path) {
        List<DispatchServer.Event> events = host.server.events(path);
        return events.get(events.size() - 1);
    }

    /**
     * Lets real time pass for the app, the clock of its delayed work included: on a device the
     * timers of the meter (waiting, idle time, GPS timeouts) run as time passes.
     */
    void pass(long ms) throws Exception {
        until(() -> false, ms);
    }

    /** Waits until the supplier gives a value. */
    <T> T awaitValue(Callable<T> value, long ms) throws Exception {
        Object[] found = new Object[1];
        until(() -> (found[0] = value.call()) != null, ms);
        @SuppressWarnings("unchecked") T result = (T) found[0];
        if (result == null) throw new AssertionError("nothing after " + ms + " ms");
        return result;
    }

    /**
     * Turns the main looper, moving the host clock along with real time, until the condition
     * holds or ms have passed.
     */
    boolean until(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.call()) return true;
            if (now >= end) return false;
            Thread.sleep(20);
        }
    }
}
