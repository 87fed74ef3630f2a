package com.belroNex.Util.base.dependency_injection;

import com.belroNex.Driver.belroNexApplication;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.analytics.firebase.AppFirebaseAnalytics;
import com.belroNex.Util.base.interactor.ActivityInteractor;
import com.google.android.gms.location.Geofence;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the application-wide instances that ApplicationComponent injects. Each is made once per
 * component.
 */
@Module
public class ApplicationModule {

    private final belroNexApplication mApplication;

    public ApplicationModule(belroNexApplication application) {
        mApplication = application;
    }

    /**
     * Empty until the activity sets itself into it.
     */
    @Provides
    @Singleton
    public ActivityInteractor provideiCabbiActivityInteractor() {
        return new ActivityInteractor();
    }

    @Provides
    @Singleton
    public AppAnalytics provideAppAnalytics() {
        return new AppAnalytics(new AppFirebaseAnalytics(FirebaseAnalytics.getInstance(mApplication)));
    }

    /**
     * The geofences of the tracked booking: the tracking activity adds them and the transitions
     * receiver removes those that fired.
     */
    @Provides
    @Singleton
    public List<Geofence> provideGeoFenceList() {
        return new ArrayList<Geofence>();
    }
}
