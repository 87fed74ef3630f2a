// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.specs.helper;

import java.nio.charset.Charset;

public class EnDecodeHelper {

    /**
     * The ASCII bytes of the text.
     */
    public static byte[] toAscii(String text) {
        return text.getBytes(Charset.forName("US-ASCII"));
    }
}
