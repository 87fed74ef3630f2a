// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.TlvObject;

/**
 * EMV tag 8A, Authorisation Response Code: two ASCII characters, "00" for approved.
 */
public class TagAuthorisationResponseCode extends TlvObject {

    private static final byte[] TAG = {(byte) 0x8A};

    private TagAuthorisationResponseCode(byte[] value) {
        super(TAG, value);
    }

    public static TagAuthorisationResponseCode create(byte[] value) {
        return new TagAuthorisationResponseCode(value);
    }
}
