/*
 * Supplies ActivityInteractor instances from ApplicationModule through Dagger's Factory interface.
 * The component wraps it in a ScopedProvider, so belroNexActivity and GeoFenceTransitionsReceiver
 * share one interactor.
 */
package com.belroNex.Util.base.dependency_injection;

import com.belroNex.Util.base.interactor.ActivityInteractor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideiCabbiActivityInteractorFactory
    implements Factory<ActivityInteractor> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideiCabbiActivityInteractorFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public ActivityInteractor get() {
    // A null from the module throws NullPointerException carrying the message below.
    return Preconditions.checkNotNull(
        module.provideiCabbiActivityInteractor(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ActivityInteractor> create(ApplicationModule module) {
    return new ApplicationModule_ProvideiCabbiActivityInteractorFactory(module);
  }
}
