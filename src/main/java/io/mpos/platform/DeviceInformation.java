package io.mpos.platform;

import java.io.File;
import java.util.Locale;

/**
 * Information about the underlying device, its operation system and if required a place to cache
 * files to permanent/ persistent storage like flash memory.
 */
public interface DeviceInformation {

    boolean isFileCacheRequired();

    File getCacheDirectory();

    String getDeviceIdentifier();

    String getDeviceName();

    Locale getLocale();

    String getManufacturer();

    OperatingSystem getOperatingSystem();

    SdkInformation getSdkInformation();

    String getVersion();

    /**
     * toString gives the display name, not the constant name. For example, OSX prints "Mac OS X",
     * so valueOf(toString()) fails. Use equalsName to match display names.
     */
    enum OperatingSystem {
        ANDROID("Android"),
        WINDOWS("Windows"),
        LINUX("Linux"),
        OSX("Mac OS X"),
        GENERIC("Generic");

        private final String mOsName;

        OperatingSystem(String osName) {
            mOsName = osName;
        }

        /**
         * The match is exact and case-sensitive. A null name returns false instead of throwing.
         */
        public boolean equalsName(String otherName) {
            return (otherName != null) && mOsName.equals(otherName);
        }

        @Override
        public String toString() {
            return mOsName;
        }
    }
}
