// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.a.f;

import java.util.Locale;

/**
 * Holds the locale; starts with the device's.
 */
public class LocalizationToolbox implements io.mpos.platform.LocalizationToolbox {

    private volatile Locale mLocale = Locale.getDefault();

    @Override
    public Locale getLocale() {
        return mLocale;
    }

    @Override
    public void setLocale(Locale locale) {
        mLocale = locale;
    }
}
