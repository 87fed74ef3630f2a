// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.platform;

import java.util.Locale;

/**
 * The locale texts are given in.
 */
public interface LocalizationToolbox {

    Locale getLocale();

    void setLocale(Locale locale);
}
