// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.annotation;

import java.lang.annotation.Documented;

/**
 * Marks API that may still change.
 */
@Documented
public @interface Experimental {
}
