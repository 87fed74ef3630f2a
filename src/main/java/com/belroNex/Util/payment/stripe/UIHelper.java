/*
 * Converts card-reader SDK values into app resources and display text, using static methods that
 * keep no state: a card scheme to a brand drawable, a process state to a status icon, a
 * transaction status to a string id, and an account number to grouped text.
 */
package com.belroNex.Util.payment.stripe;

import com.belroNex.DriverMC.R;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

public class UIHelper {

    /**
     * Returns -1 for null, UNKNOWN or any scheme not listed, so callers must test for it before
     * using the value as a resource id; sub-variants of a brand share one icon.
     */
    public static int getDrawableIdForCardScheme(PaymentDetailsScheme scheme) {
        if (scheme == null) return -1;

        switch (scheme) {
            case VISA:
            case VISA_COMMON_DEBIT:
            case VISA_ELECTRON:
            case VISA_INTERLINK:
                return R.drawable.ic_card_visacard;
            case MAESTRO:
                return R.drawable.ic_card_maestro;
            case MASTERCARD:
            case MASTERCARD_COMMON_DEBIT:
                return R.drawable.ic_card_mastercard;
            case UNION_PAY:
                return R.drawable.ic_card_unionpay;
            case DINERS:
                return R.drawable.ic_card_diners;
            case DISCOVER:
            case DISCOVER_COMMON_DEBIT:
                return R.drawable.ic_card_discover;
            case AMERICAN_EXPRESS:
                return R.drawable.ic_card_american_express;
            case JCB:
                return R.drawable.ic_card_jcb;
            case GH_LINK:
                return R.drawable.ic_card_ghlink;

            case UNKNOWN:
            default:
                return -1;
        }
    }

    /**
     * The detail value is checked first, and the state decides only when the detail matches none
     * of its cases. The result is 0 when neither matches. Both arguments must be non-null, because
     * a switch on a null enum throws NullPointerException.
     */
    public static int statusIcon(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails details) {
        switch(details) {
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
            case CONNECTING_TO_ACCESSORY_UPDATING:
                return R.drawable.payment_device_bt_status;

            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return R.drawable.payment_device_bt_status;

            case PROCESSING_WAITING_FOR_PIN:
                return R.drawable.payment_device_waiting_for_pin;

            case PREPARING_TRANSACTION_ASKING_FOR_TIP:
                return R.drawable.payment_device_waiting_for_tip;
        }

        switch(state) {
            case ABORTED:
                return R.drawable.payment_device_decline;

            case APPROVED:
                return R.drawable.payment_device_approved;

            case CREATED:
            case PREPARING:
            case INITIALIZING_TRANSACTION:
                return R.drawable.payment_device_bank;

            case CONNECTING_TO_ACCESSORY:
                return R.drawable.payment_device_bt_status;

            case DECLINED:
                return R.drawable.payment_device_decline;

            case PROCESSING:
                return R.drawable.payment_device_processing;

            case WAITING_FOR_CARD_PRESENTATION:
            case WAITING_FOR_CARD_REMOVAL:
                return R.drawable.payment_device_present_card;

            case FAILED:
            case INCONCLUSIVE:
                return R.drawable.payment_device_decline;

        }

        return 0;
    }


    /**
     * t itself must not be null; only a null status falls back to UNKNOWN.
     */
    public static int getStatusText(Transaction t) {
        TransactionStatus status = t.getStatus() != null ? t.getStatus() : TransactionStatus.UNKNOWN;

        switch (status) {
            case APPROVED:
                return R.string.payment_device_approved;

            case DECLINED:
                return R.string.payment_device_declined;

            case ABORTED:
                return R.string.payment_device_aborted;

            case ERROR:
                return R.string.payment_device_error;

            case INCONCLUSIVE:
                return R.string.payment_device_inconclusive;

            case UNKNOWN:
            default:
                return R.string.payment_device_unknown;
        }
    }

    /**
     * Groups from the right in fours. Example: "1234-5678 9012 3456" is stripped to 16 digits and
     * becomes "1234 5678 9012 3456"; a masked "XXXX1234" becomes "•••• 1234"; 10 digits give "12
     * 3456 7890".
     */
    public static String formatAccountNumber(String accountNumber) {
        if (accountNumber == null) {
            return "";
        }

        // remove whitespace
        accountNumber = accountNumber.replaceAll(" ", "");
        // remove all dashes
        accountNumber = accountNumber.replaceAll("-", "");
        // replace any other characters, except digits, with bullets
        accountNumber = accountNumber.replaceAll("[^0-9]", "\u2022");

        int len = accountNumber.length();
        final int chunkSize = 4;
        // Using len - 1 stops a length that is an exact multiple of 4 from getting a leading
        // space. An empty string gives -1 / 4 = 0 under Java truncation, so nothing is inserted.
        int numWholeChunks = (len - 1) / chunkSize;

        StringBuilder sb = new StringBuilder(accountNumber);
        for (int i = 1; i <= numWholeChunks; i++) {
            // Spaces go in from the right end first, so the lower insertion indices still point at
            // the original characters.
            sb.insert(len - i * chunkSize, " ");
        }

        return sb.toString();
    }
}
