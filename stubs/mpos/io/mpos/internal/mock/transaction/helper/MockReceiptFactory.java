// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.mock.transaction.helper;

import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.receipts.Receipt;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Makes the receipts of the stand-in payment service: title, subject, amount, status,
 * identifier and date.
 */
public class MockReceiptFactory {

    public Receipt createCustomerReceipt(Locale locale, DefaultTransaction transaction) {
        return createReceipt("Customer receipt", locale, transaction);
    }

    public Receipt createMerchantReceipt(Locale locale, DefaultTransaction transaction) {
        return createReceipt("Merchant receipt", locale, transaction);
    }

    private Receipt createReceipt(String title, Locale locale, DefaultTransaction transaction) {
        List<String> lines = new ArrayList<String>();
        lines.add(title);
        lines.add(String.valueOf(transaction.getSubject()));
        lines.add(transaction.getAmount() + " " + transaction.getCurrency());
        lines.add(String.valueOf(transaction.getStatus()));
        lines.add(transaction.getIdentifier());
        lines.add(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format(new Date(transaction.getCreatedTimestamp())));
        return new Receipt(lines);
    }
}
