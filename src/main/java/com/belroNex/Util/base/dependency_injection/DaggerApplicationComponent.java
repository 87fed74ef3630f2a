/*
 * Builds the object graph for ApplicationComponent. A Builder checks that an ApplicationModule is
 * supplied, and the constructor wires the module's factories into caching providers and per-class
 * members injectors. Each inject method then hands its target to the matching injector. The
 * interactor provider feeds the belroNexActivity and geofence receiver injectors, and the geofence
 * list provider feeds the booking tracking and receiver injectors, so those classes get the same
 * instances. Injection into the application, BaseActivity and AppAnalytics sets nothing.
 */
package com.belroNex.Util.base.dependency_injection;

import com.google.android.gms.location.Geofence;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexActivity_MembersInjector;
import com.belroNex.Driver.belroNexApplication;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.base.interactor.ActivityInteractor;
import com.belroNex.View.base.activity.phone.BaseActivity;
import com.belroNex.View.booking.activity.phone.ActiveBookingTrackingActivity;
import com.belroNex.View.booking.activity.phone.ActiveBookingTrackingActivity_MembersInjector;
import com.belroNex.View.booking.activity.service.GeoFenceTransitionsReceiver;
import com.belroNex.View.booking.activity.service.GeoFenceTransitionsReceiver_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import java.util.List;

import javax.inject.Provider;

/**
 * Implementation of the ApplicationComponent interface that
 * injects the instances of the classes that its methods accept.
 * Singleton instances are ScopedProvider instances.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Caching provider over the module's interactor factory. It is used by both the belroNexActivity
   * and geofence receiver injectors, so they receive the same instance.
   */
  private Provider<ActivityInteractor> provideiCabbiActivityInteractorProvider;

  private Provider<AppAnalytics> provideAppAnalyticsProvider;

  private MembersInjector<belroNexActivity> belroNexActivityMembersInjector;

  private Provider<List<Geofence>> provideGeoFenceListProvider;

  private MembersInjector<ActiveBookingTrackingActivity> activeBookingTrackingActivityMembersInjector;

  private MembersInjector<GeoFenceTransitionsReceiver> geoFenceTransitionsReceiverMembersInjector;

  /**
   * Private, so instances come only from Builder.build, which guarantees applicationModule is
   * non-null before initialize reads it.
   */
  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each provider field must be assigned before any injector that captures it
   * is created, or that injector would hold null. For example, the geofence provider is set before
   * both injectors that take it.
   */
  private void initialize(final Builder builder) {

    this.provideiCabbiActivityInteractorProvider =
        ScopedProvider.create(
            ApplicationModule_ProvideiCabbiActivityInteractorFactory.create(
                builder.applicationModule));

    this.provideAppAnalyticsProvider =
        ScopedProvider.create(
            ApplicationModule_ProvideAppAnalyticsFactory.create(builder.applicationModule));

    this.belroNexActivityMembersInjector =
        belroNexActivity_MembersInjector.create(
            provideiCabbiActivityInteractorProvider, provideAppAnalyticsProvider);

    this.provideGeoFenceListProvider =
        ScopedProvider.create(
            ApplicationModule_ProvideGeoFenceListFactory.create(builder.applicationModule));

    this.activeBookingTrackingActivityMembersInjector =
        ActiveBookingTrackingActivity_MembersInjector.create(provideGeoFenceListProvider);

    this.geoFenceTransitionsReceiverMembersInjector =
        GeoFenceTransitionsReceiver_MembersInjector.create(
            provideGeoFenceListProvider, provideiCabbiActivityInteractorProvider);
  }

  @Override
  public void inject(belroNexApplication application) {
    // belroNexApplication has no injected fields here, so a no-op injector is used and the call
    // changes nothing.
    MembersInjectors.<belroNexApplication>noOp().injectMembers(application);
  }

  @Override
  public void inject(belroNexActivity belroNexActivity) {
    belroNexActivityMembersInjector.injectMembers(belroNexActivity);
  }

  @Override
  public void inject(BaseActivity baseActivity) {
    // Same no-op as for the application: the component sets no fields on BaseActivity or
    // AppAnalytics.
    MembersInjectors.<BaseActivity>noOp().injectMembers(baseActivity);
  }

  @Override
  public void inject(ActiveBookingTrackingActivity activeBookingTrackingActivity) {
    activeBookingTrackingActivityMembersInjector.injectMembers(activeBookingTrackingActivity);
  }

  @Override
  public void inject(GeoFenceTransitionsReceiver geoFenceTransitionsReceiver) {
    geoFenceTransitionsReceiverMembersInjector.injectMembers(geoFenceTransitionsReceiver);
  }

  @Override
  public void inject(AppAnalytics appAnalytics) {
    MembersInjectors.<AppAnalytics>noOp().injectMembers(appAnalytics);
  }

  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {}

    /**
     * Fails fast with IllegalStateException, naming the module class, when applicationModule was
     * never set.
     */
    public ApplicationComponent build() {
      if (applicationModule == null) {

        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // Rejects null at once, so the check in build only catches a module that was never passed.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }
  }
}
