/*
 * Adapts FirebaseAnalyticsContract to one Firebase Analytics SDK instance. Parameter maps are
 * copied into a Bundle keyed by each enum's toString, while screen views and user properties go
 * straight to the SDK.
 */
package com.belroNex.Util.analytics.firebase;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Preconditions;

import java.util.Map;

public class AppFirebaseAnalytics implements FirebaseAnalyticsContract {

    private final FirebaseAnalytics firebaseInstance;

    public AppFirebaseAnalytics(@NonNull FirebaseAnalytics firebaseAnalytics) {
        // A null instance fails here with a NullPointerException rather than later, on the first
        // log call.
        Preconditions.checkNotNull(firebaseAnalytics, "Cannot be Null");
        firebaseInstance = firebaseAnalytics;
    }

    @Override
    public void event(String eventName) {
        // Delegating with null yields an empty Bundle, not a null one.
        event(eventName, null);
    }

    @Override
    public void event(String eventName, @Nullable Map<AnalyticsCustomParams, String> params) {
        final Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<AnalyticsCustomParams, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey().toString(), entry.getValue());
            }
        }
        firebaseInstance.logEvent(eventName, bundle);
    }

    @Override
    public void screenView(String screenName) {
        // A screen view is just an event with this name and a null parameter bundle.
        firebaseInstance.logEvent(screenName, null);
    }

    @Override
    public void setUserParameter(String name, String value) {
        firebaseInstance.setUserProperty(name, value);
    }
}
