// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns text keys into display lines. In this stand-in the keys are English texts, so the locale
 * does not change them.
 */
public class LocalizationServer {

    private static final LocalizationServer sInstance = new LocalizationServer();

    public static LocalizationServer getInstance() {
        return sInstance;
    }

    /**
     * The text of the key, broken at spaces into lines of at most width characters (a longer word
     * gets a line of its own) and each line centred with spaces.
     */
    public String[] getCenteredLocalizationError(Locale locale, int width, String key) {
        List<String> lines = new ArrayList<String>();
        String line = "";
        for (String word : key.trim().split("\\s+")) {
            if (line.length() == 0) {
                line = word;
            } else if (line.length() + 1 + word.length() <= width) {
                line = line + " " + word;
            } else {
                lines.add(line);
                line = word;
            }
        }
        lines.add(line);
        String[] centered = new String[lines.size()];
        for (int i = 0; i < centered.length; i++) {
            String text = lines.get(i);
            StringBuilder padded = new StringBuilder();
            for (int j = 0; j < (width - text.length()) / 2; j++) {
                padded.append(' ');
            }
            centered[i] = padded.append(text).toString();
        }
        return centered;
    }
}
