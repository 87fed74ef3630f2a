/*
 * Wraps ApplicationModule's geofence list method in Dagger's Factory interface. The component
 * shares one result through a ScopedProvider.
 */
package com.belroNex.Util.base.dependency_injection;

import com.google.android.gms.location.Geofence;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;

public final class ApplicationModule_ProvideGeoFenceListFactory
    implements Factory<List<Geofence>> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideGeoFenceListFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public List<Geofence> get() {
    // Each call reaches the module again, and caching happens only in the wrapping ScopedProvider.
    // A null list throws rather than being returned.
    return Preconditions.checkNotNull(
        module.provideGeoFenceList(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<List<Geofence>> create(ApplicationModule module) {
    return new ApplicationModule_ProvideGeoFenceListFactory(module);
  }
}
