package com.belroNex.Util.base.dependency_injection;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexApplication;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.View.base.activity.phone.BaseActivity;
import com.belroNex.View.booking.activity.phone.ActiveBookingTrackingActivity;
import com.belroNex.View.booking.activity.service.GeoFenceTransitionsReceiver;

import dagger.Component;

import javax.inject.Singleton;

/**
 * This interface generates Component that injects application classes which have annotated
 * variables with modules that have been {@link dagger.Provides}
 * The @Component annotation generates a class DaggerApplicationComponent that
 * implements this interface during compile time.
 */
@Singleton
@Component(modules = ApplicationModule.class)
public interface ApplicationComponent {

    /**
     * The application, BaseActivity and AppAnalytics receive no fields from this component. Their
     * inject calls leave the instance unchanged.
     */
    void inject(belroNexApplication application);

    void inject(BaseActivity baseActivity);

    void inject(belroNexActivity belroNexActivity);

    void inject(AppAnalytics appAnalytics);

    /**
     * The receiver gets the same geofence list and interactor instances as the other injected
     * classes.
     */
    void inject(GeoFenceTransitionsReceiver geoFenceTransitionsReceiver);

    void inject(ActiveBookingTrackingActivity activeBookingTrackingActivity);
}
