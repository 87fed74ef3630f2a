/*
 * Holds four strings describing an accessory (serial number, OS version, software version and
 * type) behind the AccessoryDetails getters. equals and hashCode cover all four fields and handle
 * nulls, and the serial number is the only field that can change after construction.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryDetails;

public class DefaultAccessoryDetails implements AccessoryDetails {

    private String mSerialNumber;
    private String mOsVersion;
    private String mSoftwareVersion;
    private String mType;

    public DefaultAccessoryDetails(String serialNumber, String osVersion, String softwareVersion, String type) {
        mSerialNumber = serialNumber;
        mOsVersion = osVersion;
        mSoftwareVersion = softwareVersion;
        mType = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals a DefaultAccessoryDetails
        // even when every field matches; the sibling classes use an instanceof test instead.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultAccessoryDetails that = (DefaultAccessoryDetails) o;

        // Each field check treats two nulls as equal, and a null compared against a non-null value
        // as different.
        if (mOsVersion != null ? !mOsVersion.equals(that.mOsVersion) : that.mOsVersion != null)
            return false;
        if (mSerialNumber != null ? !mSerialNumber.equals(that.mSerialNumber) : that.mSerialNumber != null)
            return false;
        if (mSoftwareVersion != null ? !mSoftwareVersion.equals(that.mSoftwareVersion) : that.mSoftwareVersion != null)
            return false;
        if (mType != null ? !mType.equals(that.mType) : that.mType != null) return false;

        return true;
    }

    @Override
    public String getOsVersion() {
        return mOsVersion;
    }

    @Override
    public String getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // Folds the fields with the multiplier 31 in the order serial, OS, software, type. A null
        // field adds 0, which keeps the hash consistent with how equals treats nulls.
        int result = mSerialNumber != null ? mSerialNumber.hashCode() : 0;
        result = 31 * result + (mOsVersion != null ? mOsVersion.hashCode() : 0);
        result = 31 * result + (mSoftwareVersion != null ? mSoftwareVersion.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    /**
     * Changing the serial number changes hashCode, so remove an instance from any hash-based
     * collection before this call and add it back afterwards.
     */
    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    @Override
    public String toString() {
        return "DefaultAccessoryDetails{" +
                "mSerialNumber='" + mSerialNumber + '\'' +
                ", mOsVersion='" + mOsVersion + '\'' +
                ", mSoftwareVersion='" + mSoftwareVersion + '\'' +
                ", mType='" + mType + '\'' +
                '}';
    }
}
