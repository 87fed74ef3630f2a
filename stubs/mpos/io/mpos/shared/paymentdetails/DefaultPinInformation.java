// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PinInformation;

import java.util.Locale;

/**
 * How many PIN digits the customer has entered on the card reader.
 */
public class DefaultPinInformation implements PinInformation {

    private final int mNumberOfDigitsEntered;

    public DefaultPinInformation(int numberOfDigitsEntered) {
        mNumberOfDigitsEntered = numberOfDigitsEntered;
    }

    @Override
    public int getNumberOfDigitsEntered() {
        return mNumberOfDigitsEntered;
    }

    /**
     * Two lines, the prompt and one '*' per digit entered; both fit the width for a PIN of up to
     * nine digits. The texts are English whatever the locale.
     */
    public static String[] constructPINEntryText(PinInformation pinInformation, int width, Locale locale) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < pinInformation.getNumberOfDigitsEntered(); i++) {
            digits.append('*');
        }
        return new String[]{"Enter PIN", digits.toString()};
    }
}
