/*
 * Wraps ApplicationModule's AppAnalytics provider method in Dagger's Factory interface, so a
 * Provider can obtain an instance on demand.
 */
package com.belroNex.Util.base.dependency_injection;

import com.belroNex.Util.analytics.AppAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideAppAnalyticsFactory implements Factory<AppAnalytics> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideAppAnalyticsFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public AppAnalytics get() {
    // Calls the module afresh on every get. A null return throws NullPointerException with this
    // message instead of being injected.
    return Preconditions.checkNotNull(
        module.provideAppAnalytics(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppAnalytics> create(ApplicationModule module) {
    return new ApplicationModule_ProvideAppAnalyticsFactory(module);
  }
}
