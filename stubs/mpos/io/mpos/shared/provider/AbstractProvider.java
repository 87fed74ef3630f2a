// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.provider;

import java.util.Locale;

/**
 * Base of the providers; holds the locale the SDK's texts are given in.
 */
public abstract class AbstractProvider {

    public static volatile Locale sLocale = Locale.getDefault();
}
