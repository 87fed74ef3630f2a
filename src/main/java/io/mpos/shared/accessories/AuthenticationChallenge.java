/*
 * Holds an authentication challenge as two strings, data and KSN. equals and hashCode are both
 * built from this pair, so two instances with equal content also have equal hashes. Data is set
 * either directly as text or, through setAndEncodeData, from raw bytes converted to Base64.
 */
package io.mpos.shared.accessories;

import io.mpos.shared.helper.Helper;

public class AuthenticationChallenge {
    /**
     * These fields are package-private, so other classes in io.mpos.shared.accessories can read
     * and write them without going through the accessors.
     */
    String mData;
    String mKSN;

    public AuthenticationChallenge() {
    }

    public AuthenticationChallenge(String data, String KSN) {
        mData = data;
        mKSN = KSN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuthenticationChallenge)) return false;

        AuthenticationChallenge that = (AuthenticationChallenge) o;

        if (mData != null ? !mData.equals(that.mData) : that.mData != null) return false;
        if (mKSN != null ? !mKSN.equals(that.mKSN) : that.mKSN != null) return false;

        return true;
    }

    public String getData() {
        return mData;
    }

    public String getKsn() {
        return mKSN;
    }

    @Override
    public int hashCode() {
        int result = mData != null ? mData.hashCode() : 0;
        result = 31 * result + (mKSN != null ? mKSN.hashCode() : 0);
        return result;
    }

    /**
     * Allows the data to be set as unencoded raw data which will then be Base64 encoded
     */
    public void setAndEncodeData(byte[] rawData) {
        // trim removes surrounding whitespace from the encoded text, so the stored value compares
        // equal to the same Base64 written without that whitespace.
        mData = Helper.encodeBase64(rawData).trim();
    }

    public void setData(String data) {
        mData = data;
    }

    public void setKsn(String KSN) {
        mKSN = KSN;
    }

    @Override
    public String toString() {
        return "AuthenticationChallenge{" +
                "mData='" + mData + '\'' +
                ", mKSN='" + mKSN + '\'' +
                '}';
    }
}
