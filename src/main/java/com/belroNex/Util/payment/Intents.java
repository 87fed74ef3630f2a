/*
 * Holds the string contract shared with the external payment app: two action templates whose %s is
 * filled with the device name, plus the extra keys used in requests and replies. Device "abc"
 * gives "belronex.abc.intent.action.START_SECURE_PAYMENT". Both apps must use identical strings,
 * so changing any value breaks setup or payment matching.
 */
package com.belroNex.Util.payment;

public class Intents {

    /**
     * Each %s is filled by String.format in the two getters below, and resultReceived compares the
     * result against the reply's EXTRA_ACTION ignoring case.
     */
    private static final String ACTION_START_APP_DETAIL = "belronex.%s.intent.action.START_APP_DETAIL";
    private static final String ACTION_SECURE_PAY = "belronex.%s.intent.action.START_SECURE_PAYMENT";

    /**
     * The keys from here through EXTRA_CAPTURE_TIP are written into outgoing setup and payment
     * intents; EXTRA_TOKEN, EXTRA_AMOUNT and EXTRA_TRANSACTION_UUID are also read back from
     * replies.
     */
    public static final String EXTRA_URL = "com.belronex.payment.intent.extra.URL";
    public static final String EXTRA_SERVER = "com.belronex.payment.intent.extra.SERVER";
    public static final String EXTRA_TOKEN = "com.belronex.payment.intent.extra.TOKEN";
    public static final String EXTRA_TRANSACTION_UUID = "com.belronex.payment.intent.extra.TRANSACTIONUUID";
    public static final String EXTRA_ORDERID = "com.belronex.payment.intent.extra.ORDERID";
    public static final String EXTRA_DRIVER_REF = "com.belronex.payment.intent.extra.DRIVERREF";
    public static final String EXTRA_VEHICLE_REF = "com.belronex.payment.intent.extra.VEHICLEREF";
    public static final String EXTRA_LOCATION = "com.belronex.payment.intent.extra.LOCATION";
    public static final String EXTRA_CURRENCY_SYMBOL = "com.belronex.payment.intent.extra.CURRENCY_SYMBOL";

    public static final String EXTRA_MERCHANT_NAME = "com.belronex.payment.intent.extra.MERCHANT_NAME";
    public static final String EXTRA_CURRENCY = "com.belronex.payment.intent.extra.CURRENCY";
    public static final String EXTRA_PRINTER_AVAILABLE = "com.belronex.payment.intent.extra.PRINTER_AVAILABLE";
    public static final String EXTRA_AMOUNT = "com.belronex.payment.intent.extra.AMOUNT";
    public static final String EXTRA_APPLICATION_FEE = "com.belronex.payment.intent.extra.APPLICATIONFEE";

    public static final String EXTRA_CAPTURE_TIP = "com.belronex.payment.intent.extra.CAPTURE_TIP";
    public static final String EXTRA_PRINT_RECEIPT = "com.belronex.payment.intent.extra.EXTRA_PRINT_RECEIPT";

    /**
     * The reply names its request's action here, which selects the setup or payment branch;
     * EXTRA_RESULT carries an Activity result code.
     */
    public static final String EXTRA_ACTION = "com.belronex.payment.intent.extra.ACTION";
    public static final String EXTRA_RESULT = "com.belronex.payment.intent.extra.RESULT";

    /**
     * These keys are read only from payment replies, and each one is treated as optional.
     */
    public static final String EXTRA_CARDNUMBER = "com.belronex.payment.intent.extra.CARDNUMBER";
    public static final String EXTRA_PAYMENTID = "com.belronex.payment.intent.extra.PAYMENTID";
    public static final String EXTRA_AUTHCODE = "com.belronex.payment.intent.extra.AUTHCODE";
    public static final String EXTRA_SCHEME = "com.belronex.payment.intent.extra.SCHEME";
    public static final String EXTRA_TIP = "com.belronex.payment.intent.extra.TIP";
    public static final String EXTRA_OWNER = "com.belronex.payment.intent.extra.OWNER";
    public static final String EXTRA_EXPIRY_MONTH = "com.belronex.payment.intent.extra.EXPIRY_MONTH";
    public static final String EXTRA_EXPIRY_YEAR = "com.belronex.payment.intent.extra.EXPIRY_YEAR";

    /**
     * The argument is inserted as-is, so a null device name yields the text "null" inside the
     * action.
     */
    public static String getSetupPaymentAction(String mainActivityName) {
        return String.format(ACTION_START_APP_DETAIL, mainActivityName);
    }

    public static String getPaymentAction(String mainActivityName) {
        return String.format(ACTION_SECURE_PAY, mainActivityName);
    }
}
