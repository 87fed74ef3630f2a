/*
 * Dagger members injector that sets an activity's interactor and analytics fields by calling each
 * stored provider's get() at injection time, so what each field receives depends on that
 * provider's scoping. The constructor and static create only store the providers. injectMembers
 * sets both fields, and the two static helpers set one field each from a provider passed in.
 */
package com.belroNex.Driver;

import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.base.interactor.ActivityInteractor;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the two injected fields of an belroNexActivity from the providers given at construction.
 */
public final class belroNexActivity_MembersInjector implements MembersInjector<belroNexActivity> {
  private final Provider<ActivityInteractor> activityInteractorProvider;
  private final Provider<AppAnalytics> mAppAnalyticsProvider;

  public belroNexActivity_MembersInjector(Provider<ActivityInteractor> activityInteractorProvider, Provider<AppAnalytics> mAppAnalyticsProvider) {
    this.activityInteractorProvider = activityInteractorProvider;
    this.mAppAnalyticsProvider = mAppAnalyticsProvider;
  }

  public static MembersInjector<belroNexActivity> create(Provider<ActivityInteractor> activityInteractorProvider, Provider<AppAnalytics> mAppAnalyticsProvider) {
    return new belroNexActivity_MembersInjector(activityInteractorProvider, mAppAnalyticsProvider);
  }

  @Override
  public void injectMembers(belroNexActivity instance) {
    // A null target fails at once with a clear message, instead of failing on the first field
    // write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.activityInteractor = activityInteractorProvider.get();
    instance.mAppAnalytics = mAppAnalyticsProvider.get();
  }

  /**
   * Unlike injectMembers, these static helpers do not null-check instance.
   */
  public static void injectActivityInteractor(belroNexActivity instance, Provider<ActivityInteractor> activityInteractorProvider) {
    instance.activityInteractor = activityInteractorProvider.get();
  }

  public static void injectMAppAnalytics(belroNexActivity instance, Provider<AppAnalytics> mAppAnalyticsProvider) {
    instance.mAppAnalytics = mAppAnalyticsProvider.get();
  }
}
