// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the information lines of a process state from text keys and display lines.
 */
public class DisplayTextJoiner {

    /**
     * The text of the key, one entry per line. In this stand-in the keys are the texts themselves.
     */
    public static String[] toLines(String key) {
        return key.split("\n");
    }

    /**
     * The lines of the key followed by the given lines; null lines add nothing.
     */
    public static String[] join(String key, String[] lines) {
        List<String> joined = new ArrayList<String>(Arrays.asList(toLines(key)));
        if (lines != null) {
            joined.addAll(Arrays.asList(lines));
        }
        return joined.toArray(new String[joined.size()]);
    }

    /**
     * The lines trimmed, without null or blank ones.
     */
    public static String[] normalize(String[] lines) {
        List<String> normalized = new ArrayList<String>();
        for (String line : lines) {
            if (line != null && line.trim().length() > 0) {
                normalized.add(line.trim());
            }
        }
        return normalized.toArray(new String[normalized.size()]);
    }
}
