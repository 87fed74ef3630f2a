/*
 * Dagger members injector for the tracking activity. injectMembers rejects a null instance and
 * then sets the activity's geofence list from the provider. Whether activities share one list
 * depends on that provider's scope.
 */
package com.belroNex.View.booking.activity.phone;

import com.google.android.gms.location.Geofence;

import dagger.MembersInjector;

import java.util.List;

import javax.inject.Provider;

public final class ActiveBookingTrackingActivity_MembersInjector
    implements MembersInjector<ActiveBookingTrackingActivity> {
  private final Provider<List<Geofence>> mGeofenceListProvider;

  public ActiveBookingTrackingActivity_MembersInjector(
      Provider<List<Geofence>> mGeofenceListProvider) {
    this.mGeofenceListProvider = mGeofenceListProvider;
  }

  public static MembersInjector<ActiveBookingTrackingActivity> create(
      Provider<List<Geofence>> mGeofenceListProvider) {
    return new ActiveBookingTrackingActivity_MembersInjector(mGeofenceListProvider);
  }

  @Override
  public void injectMembers(ActiveBookingTrackingActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is read again on every injection, so each activity gets whatever list the
    // provider returns at that moment.
    instance.mGeofenceList = mGeofenceListProvider.get();
  }
}
