package com.belroNex;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Google's analytics service behind Firebase Analytics (the real package's
 * FirebaseAnalytics, shadowed): keeps what the app hands to it (events as "NAME {params}", user
 * properties), where the SDK would queue it for Google's servers, which cannot be reached here.
 * Registered in robolectric.properties.
 */
@Implements(FirebaseAnalytics.class)
public class FirebaseAnalyticsShadow {
    public static final List<String> events = new CopyOnWriteArrayList<>();
    public static final Map<String, String> userProperties = Collections.synchronizedMap(new LinkedHashMap<>());

    @Implementation
    protected void logEvent(String name, Bundle params) {
        events.add(name + (params == null ? "" : " " + new java.util.TreeMap<>(bundleMap(params))));
    }

    @Implementation
    protected void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    private static Map<String, Object> bundleMap(Bundle b) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : b.keySet())
            m.put(k, b.get(k));
        return m;
    }
}
