// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.specs.bertlv;

import java.util.Arrays;

/**
 * A BER-TLV data object: tag and value bytes.
 */
public class TlvObject {

    private final byte[] mTag;
    private final byte[] mValue;

    public TlvObject(byte[] tag, byte[] value) {
        mTag = tag;
        mValue = value;
    }

    public byte[] getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "TlvObject{tag=" + Arrays.toString(mTag) + ", value=" + Arrays.toString(mValue) + "}";
    }
}
