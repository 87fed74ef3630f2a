/*
 * Holds one meter value of type D together with a capture flag. setDefault stores a value that
 * setData then refuses: data equal to it leaves the previous data in place. So with a default of
 * 0, setData(0) on a fresh field keeps null and hasData stays false. mustCapture simply mirrors
 * the flag set through setCapture.
 */
package com.belroNex.domain.meter;

import com.belroNex.Util.Defaults;

/**
 * Meter's data field that hold additional data on capture status.
 */
public class CaptureField<D> {
    private D mData;
    private D mDefaultData;
    private boolean mCapture;

    public D getData() {
        return mData;
    }

    public void setData(D data) {
        if(mDefaultData != null && mDefaultData.equals(data)) {
            return;
        }

        this.mData = data;
    }

    public boolean isCapture() {
        return mCapture;
    }

    public void setCapture(boolean capture) {
        this.mCapture = capture;
    }

    public boolean mustCapture() {
        return isCapture();
    }

    public boolean hasData() {
        return mData != null;
    }

    private boolean isDefaultValue(D val) {
        if(val == null) {
            return true;
        }
        Object defaultValue = Defaults.defaultValue(val.getClass());
        if (defaultValue == null) {
            return false;
        }
        return defaultValue.equals(val);
    }

    public void setDefault(D def) {
        this.mDefaultData = def;
    }
}
