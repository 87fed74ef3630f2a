// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.helper;

/**
 * Builds the information lines of card and printing process states.
 */
public class DisplayTextJoiner {

    /**
     * The lines of the key followed by the given lines; null lines add nothing.
     */
    public static String[] join(String key, String[] lines) {
        return io.mpos.core.util.DisplayTextJoiner.join(key, lines);
    }

    /**
     * The lines of the key, trimmed, without blank ones.
     */
    public static String[] format(String key) {
        return format(io.mpos.core.util.DisplayTextJoiner.toLines(key));
    }

    /**
     * The lines trimmed, without null or blank ones.
     */
    public static String[] format(String[] lines) {
        return io.mpos.core.util.DisplayTextJoiner.normalize(lines);
    }
}
