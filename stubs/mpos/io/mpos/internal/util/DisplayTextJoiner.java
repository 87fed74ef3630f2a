// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.util;

/**
 * Turns the card reader's display lines into information lines.
 */
public class DisplayTextJoiner {

    /**
     * The display lines trimmed, without null or blank ones.
     */
    public static String[] join(String[] displayText) {
        return io.mpos.core.util.DisplayTextJoiner.normalize(displayText);
    }
}
