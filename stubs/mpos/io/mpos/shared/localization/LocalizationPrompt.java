// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.localization;

/**
 * A text the SDK shows to the merchant. In this stand-in the key is the English text itself.
 */
public enum LocalizationPrompt {
    NONE(""),
    COMPLETED("Completed"),
    FAILED("Failed"),
    ABORTED("Aborted"),
    PRESENT_CARD("Present card"),
    SWIPE_CARD_WITHOUT_AMOUNT("Swipe card"),
    REMOVE_CARD_WITH_STATUS("Remove card"),
    PROCESSING_TRANSACTION("Processing transaction"),
    PROCESSING_REFUND("Processing refund"),
    PROVIDER_ACCESSORY_CONNECTING("Connecting to card reader"),
    PROVIDER_ACCESSORY_CONFIGURING_CONNECTION_LINK("Setting up card reader connection"),
    PROVIDER_ACCESSORY_WAITING_FOR_READER("Waiting for card reader"),
    PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE("Checking card reader for updates"),
    PROVIDER_ACCESSORY_UPDATING("Updating card reader"),
    PROVIDER_ACCESSORY_DISCONNECTING("Disconnecting card reader"),
    PROVIDER_ACCESSORY_CONNECTING_PRINTER("Connecting to printer"),
    PROVIDER_ACCESSORY_WAITING_FOR_PRINTER("Waiting for printer"),
    PROVIDER_COMPONENT_PRINTER_SENDING("Printing"),
    PROVIDER_COMPONENT_PRINTER_SENT("Printed"),
    PROVIDER_COMPONENT_PRINTER_FAILED("Printing failed"),
    PROVIDER_COMPONENT_PRINTER_ABORTED("Printing aborted"),
    PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP("Customer is entering a tip"),
    PROVIDER_TRANSACTION_REGISTERING("Registering transaction"),
    PROVIDER_TRANSACTION_QUERYING("Looking up transaction"),
    PROVIDER_APPROVED("Transaction approved"),
    PROVIDER_APPROVED_REFUND("Refund approved"),
    PROVIDER_ACCEPTED("Transaction accepted"),
    PROVIDER_ACCEPTED_REFUND("Refund accepted"),
    PROVIDER_DECLINED("Transaction declined"),
    PROVIDER_DECLINED_REFUND("Refund declined"),
    PROVIDER_ABORTED("Transaction aborted"),
    PROVIDER_ABORTED_REFUND("Refund aborted"),
    PROVIDER_FAILED("Transaction failed"),
    PROVIDER_FAILED_REFUND("Refund failed"),
    PROVIDER_INCONCLUSIVE("Transaction result unknown"),
    PROVIDER_INCONCLUSIVE_REFUND("Refund result unknown"),
    PROVIDER_NOT_REFUNDABLE("Transaction cannot be refunded");

    private final String mKey;

    LocalizationPrompt(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
