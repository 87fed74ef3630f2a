// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.errors;

/**
 * Kind of an error. In this stand-in the localization key is the English text itself.
 */
public enum ErrorType {
    ACCESSORY_ERROR("Card reader error"),
    ACCESSORY_NOT_WHITELISTED("Card reader not allowed"),
    PARAMETER_INVALID("Invalid parameter"),
    SERVER_ERROR("Server error"),
    SERVER_TIMEOUT("Server timeout"),
    SERVER_UNAVAILABLE("Server unavailable"),
    TRANSACTION_ABORTED("Transaction aborted"),
    TRANSACTION_BUSY("Another transaction is ongoing"),
    TRANSACTION_DECLINED("Transaction declined"),
    TRANSACTION_ERROR("Transaction error"),
    TRANSACTION_NO_LONGER_ABORTABLE("Transaction can no longer be aborted");

    private final String mKey;

    ErrorType(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
