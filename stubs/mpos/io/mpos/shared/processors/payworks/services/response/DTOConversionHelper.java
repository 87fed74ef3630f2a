// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.processors.payworks.services.response;

import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.Locale;

/**
 * Converts between the payment service's data and the SDK's.
 */
public class DTOConversionHelper {

    /**
     * The code as text for the merchant: DECLINED_PIN_WRONG gives "Declined pin wrong".
     */
    public String createTransactionStatusDetailsCodeString(TransactionStatusDetailsCodes code) {
        String text = code.name().replace('_', ' ').toLowerCase(Locale.US);
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
