/*
 * Flags location fixes as spoofed and keeps that verdict once set. The constructor reads the
 * system settings once. Each fix is then passed to process, and isSpoofedLocation reports whether
 * any fix so far was judged mocked. A fix is only examined when the developer-mode check passes.
 * It is then marked by the mock setting, the platform's mock-provider flag, or a jump of more than
 * 1 km from the previous fix.
 */
package com.belroNex.Util.gps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import java.util.Iterator;
import java.util.List;

public class MockChecker {
    private final Context mContext;
    /**
     * Read once in the constructor; a later change to the device setting is not seen by this
     * instance.
     */
    private boolean mMockedLocationOn;
    private boolean mIsDeveloperModeOn;
    private Location mLastMockLocation;
    /**
     * Sticky: once any fix is judged mocked, this stays true for the life of the object.
     */
    private boolean mSpoofedLocation = false;

    public MockChecker(Context context) {
        this.mContext = context;
        mMockedLocationOn = isMockSettingsON();
        mIsDeveloperModeOn = isDeveloperSettingsON();
    }

    public void process(Location location) {
        if (location == null) return;

        // ORing with the old value keeps the flag latched, so a later genuine fix cannot clear it.
        mSpoofedLocation = isMockedLocation(location) || mSpoofedLocation;
    }

    private boolean isMockedLocation(Location location) {
        if (mIsDeveloperModeOn) {
            if (mMockedLocationOn || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider())) {
                return true;
            } else if (location == null) {
                return false;
            } else if (mLastMockLocation != null) {
                // A jump of more than 1 km between consecutive fixes counts as spoofed
                boolean mocked = (location.distanceTo(mLastMockLocation) > 1000.0D);

                // Stored after the comparison, so each fix is measured from the one just before
                // it. For example, fixes 1.5 km and then 0.3 km apart give true, then false.
                mLastMockLocation = location;
                return mocked;
            } else {
                mLastMockLocation = location;
                return false;
            }
        } else {
            return false;
        }
    }

    @SuppressLint({"InlinedApi"})
    private boolean isMockSettingsON() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Before API 18 the secure setting "mock_location" is read, and any value other than
            // "0" counts as on.
            return !Settings.Secure.getString(mContext.getContentResolver(), "mock_location").equals("0");
        } else {
            return false;
        }
    }

    @TargetApi(17)
    @SuppressLint({"InlinedApi"})
    private boolean isDeveloperSettingsON() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and later, both the developer settings switch (treated as off when absent)
            // and another app requesting mock location are required. Below 17, only the app scan
            // counts.
            return (Settings.Secure.getInt(mContext.getContentResolver(), "development_settings_enabled", 0) != 0) && areMokingApps();
        } else {
            return areMokingApps();
        }
    }

    private boolean areMokingApps() {
        boolean mocked = false;
        int count = 0;

        try {
            PackageManager packageManager = mContext.getPackageManager();
            List<ApplicationInfo> applications = packageManager.getInstalledApplications(128);
            Iterator<ApplicationInfo> iterator = applications.iterator();

            while (iterator.hasNext()) {
                ApplicationInfo info = iterator.next();

                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, 4096);
                    String[] requestedPermissions = packageInfo.requestedPermissions;
                    if (requestedPermissions != null) {
                        String[] permissions = requestedPermissions;
                        int length = requestedPermissions.length;

                        for (int index = 0; index < length; ++index) {
                            String permission = permissions[index];
                            // This app's own package is excluded, so requesting the permission
                            // itself never triggers detection.
                            if (permission.equals("android.permission.ACCESS_MOCK_LOCATION") && !info.packageName.equals(mContext.getPackageName())) {
                                ++count;
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException notFound) {
                    // A package whose info cannot be found is logged and skipped, and the scan
                    // continues with the next one.
                    System.out.println(notFound.toString());
                }
            }

            if (count > 0) {
                mocked = true;
            }

            return mocked;
        } catch (Exception exception) {
            exception.printStackTrace();
            // On any other failure, the answer reflects only the packages counted before the
            // failure.
            return count > 0;
        }
    }

    /**
     * Returns whether a spoofed location was seen during use.
     */
    public boolean isSpoofedLocation() {
        return mSpoofedLocation;
    }
}
