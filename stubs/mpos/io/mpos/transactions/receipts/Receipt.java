// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions.receipts;

import java.util.List;

/**
 * A receipt as lines of text.
 */
public class Receipt {

    private final List<String> mLines;

    public Receipt(List<String> lines) {
        mLines = lines;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (String line : mLines) {
            text.append(line).append('\n');
        }
        return text.toString();
    }
}
