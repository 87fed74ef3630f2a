/*
 * Abstract application base that sets up crash reporting and builds the app-wide Dagger component
 * once per process. Subclasses supply the concrete service, activity, geofence receiver and
 * booking-tracking activity classes through the abstract getters. onCreate configures ACRA,
 * applies default preferences, builds the component with an ApplicationModule bound to this
 * application, then starts Crashlytics. getComponent returns null if it is called before onCreate
 * has run.
 */
package com.belroNex.Driver;

import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.base.dependency_injection.ApplicationComponent;
import com.belroNex.Util.base.dependency_injection.ApplicationModule;
import com.belroNex.Util.base.dependency_injection.DaggerApplicationComponent;

import io.fabric.sdk.android.Fabric;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Reports are sent as JSON and include the last 500 logcat lines with timestamps.
 * Shared-preference keys matching the listed credential names are left out of the reported
 * preferences.
 */
@ReportsCrashes(
        formUri = "http://api.dispatch.example/common/log/driver",
        reportType = HttpSender.Type.JSON,
        formKey = "",
        customReportContent = {
                ReportField.APP_VERSION_NAME,
                ReportField.APP_VERSION_CODE,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.SETTINGS_SYSTEM,
                ReportField.SHARED_PREFERENCES,
                ReportField.SETTINGS_SECURE,
                ReportField.ENVIRONMENT,
                ReportField.USER_CRASH_DATE,
                ReportField.USER_APP_START_DATE,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT
        },
        excludeMatchingSharedPreferencesKeys = {"company_password", "password", "app_key", "token"},
        logcatArguments = {"-t", "500", "-v", "time"}
)
public abstract class belroNexApplication extends MultiDexApplication {

    public abstract Class getServiceClass();
    public abstract Class getActivityClass();
    public abstract Class getGeoFenceTransitionsReceiverClass();
    public abstract Class getActiveBookingTrackingActivityClass();

    private ApplicationComponent mComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        // ACRA is initialised but left disabled at this point, so it sends no reports unless
        // reporting is enabled again.
        ACRA.getErrorReporter().setEnabled(false);
        // With false, the defaults file is applied only if it has not been read before.
        PreferenceManager.setDefaultValues(getBaseContext(), R.xml.default_values, false);
        mComponent = DaggerApplicationComponent.builder().applicationModule(new ApplicationModule(this)).build();

        Fabric.with(this, new Crashlytics());
    }

    public ApplicationComponent getComponent() {
        return mComponent;
    }
}
