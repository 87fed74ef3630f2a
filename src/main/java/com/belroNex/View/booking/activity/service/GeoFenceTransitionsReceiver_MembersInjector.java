/*
 * Dagger members injector for the geofence transitions receiver. injectMembers rejects a null
 * instance and sets both fields from their providers. The two static helpers each set one field
 * from a single provider, for callers that inject fields one by one.
 */
package com.belroNex.View.booking.activity.service;

import com.google.android.gms.location.Geofence;
import com.belroNex.Util.base.interactor.ActivityInteractor;

import dagger.MembersInjector;

import java.util.List;

import javax.inject.Provider;

public final class GeoFenceTransitionsReceiver_MembersInjector
    implements MembersInjector<GeoFenceTransitionsReceiver> {
  private final Provider<List<Geofence>> mGeofencesProvider;

  private final Provider<ActivityInteractor> activityInteractorProvider;

  public GeoFenceTransitionsReceiver_MembersInjector(
      Provider<List<Geofence>> mGeofencesProvider,
      Provider<ActivityInteractor> activityInteractorProvider) {
    this.mGeofencesProvider = mGeofencesProvider;
    this.activityInteractorProvider = activityInteractorProvider;
  }

  public static MembersInjector<GeoFenceTransitionsReceiver> create(
      Provider<List<Geofence>> mGeofencesProvider,
      Provider<ActivityInteractor> activityInteractorProvider) {
    return new GeoFenceTransitionsReceiver_MembersInjector(
        mGeofencesProvider, activityInteractorProvider);
  }

  @Override
  public void injectMembers(GeoFenceTransitionsReceiver instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider is read once per injection. Since the receiver injects on every broadcast, a
    // provider that returns a new list each time would leave earlier removals invisible.
    instance.mGeofences = mGeofencesProvider.get();
    instance.activityInteractor = activityInteractorProvider.get();
  }

  /**
   * Sets only the geofence list and does no null check, so a null instance fails with a plain
   * NullPointerException.
   */
  public static void injectMGeofences(
      GeoFenceTransitionsReceiver instance, Provider<List<Geofence>> mGeofencesProvider) {
    instance.mGeofences = mGeofencesProvider.get();
  }

  /**
   * Sets only the interactor, which the receiver checks for null before it uses it.
   */
  public static void injectActivityInteractor(
      GeoFenceTransitionsReceiver instance,
      Provider<ActivityInteractor> activityInteractorProvider) {
    instance.activityInteractor = activityInteractorProvider.get();
  }
}
