/*
 * The Firebase operations that AppAnalytics relies on, implemented over the SDK by
 * AppFirebaseAnalytics.
 */
package com.belroNex.Util.analytics.firebase;

import java.util.Map;

public interface FirebaseAnalyticsContract {

    void event(String eventName);

    void event(String eventName, Map<AnalyticsCustomParams, String> params);

    void screenView(String screenName);

    void setUserParameter(String name, String value);

}
