/*
 * Translates the fine-grained detail values of the printing, card, accessory and transaction
 * processes into their coarse state and into the localization prompt shown to the user. Each
 * process has a pair of static methods: a state method that folds several details into one state
 * and a prompt method that picks the text key, and the trackers call both with the same detail
 * value. A NONE prompt means no text is shown, and the trackers then skip the update entirely.
 * Every method switches on an enum, so a null argument throws NullPointerException.
 */
package io.mpos.process.tracking;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

public class DetailsMapper {

    /**
     * Connection and sending sub-steps collapse into their parent state, and both printer error
     * causes collapse into FAILED, so the specific cause survives only in the detail value.
     * Unlisted details fall back to CREATED.
     */
    public static PrintingProcessDetailsState toPrintingState(PrintingProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return PrintingProcessDetailsState.CREATED;
            case FETCHING_TRANSACTION:
                return PrintingProcessDetailsState.FETCHING_TRANSACTION;
            case CONNECTING_TO_PRINTER:
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER:
                return PrintingProcessDetailsState.CONNECTING_TO_PRINTER;
            case SENDING_TO_PRINTER:
            case SENDING_CHECKING_PRINTER_STATE:
                return PrintingProcessDetailsState.SENDING_TO_PRINTER;
            case SENT_TO_PRINTER:
                return PrintingProcessDetailsState.SENT_TO_PRINTER;
            case FAILED:
            case FAILED_PRINTER_ERROR_COVER_OPEN:
            case FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT:
                return PrintingProcessDetailsState.FAILED;
            case ABORTED:
                return PrintingProcessDetailsState.ABORTED;
            default:
                return PrintingProcessDetailsState.CREATED;
        }
    }

    /**
     * INITIALIZED and unlisted values give NONE, so they produce no visible update. Both sending
     * details share one prompt, and the three failure details share
     * PROVIDER_COMPONENT_PRINTER_FAILED, which the printing tracker also uses as the header of its
     * failure text.
     */
    public static LocalizationPrompt toPrintingPrompt(PrintingProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case FETCHING_TRANSACTION:
                return LocalizationPrompt.PROVIDER_TRANSACTION_QUERYING;
            case CONNECTING_TO_PRINTER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING_PRINTER;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_PRINTER;
            case SENDING_TO_PRINTER:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_SENDING;
            case SENDING_CHECKING_PRINTER_STATE:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_SENDING;
            case SENT_TO_PRINTER:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_SENT;
            case FAILED:
            case FAILED_PRINTER_ERROR_COVER_OPEN:
            case FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_FAILED;
            case ABORTED:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_ABORTED;
            default:
                return LocalizationPrompt.NONE;

        }
    }

    /**
     * All four accessory-connection sub-steps map to CONNECTING_TO_ACCESSORY; unlisted details
     * fall back to CREATED, the same as INITIALIZED.
     */
    public static CardProcessDetailsState toCardState(final CardProcessDetailsStateDetails stateDetails) {
        switch (stateDetails) {
            case INITIALIZED:
                return CardProcessDetailsState.CREATED;
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
            case CONNECTING_TO_ACCESSORY_UPDATING:
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return CardProcessDetailsState.CONNECTING_TO_ACCESSORY;
            case WAITING_FOR_CARD_PRESENTATION:
                return CardProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
            case COMPLETED:
                return CardProcessDetailsState.COMPLETED;
            case FAILED:
                return CardProcessDetailsState.FAILED;
            case ABORTED:
                return CardProcessDetailsState.ABORTED;
            default:
                return CardProcessDetailsState.CREATED;
        }
    }

    /**
     * Each connection sub-step gets its own prompt even though they share one state, for example
     * CONNECTING_TO_ACCESSORY_WAITING_FOR_READER shows PROVIDER_ACCESSORY_WAITING_FOR_READER. Card
     * presentation uses the swipe prompt without an amount, and the FAILED prompt here is the
     * header that CardProcessTracker.fail joins with the localized error lines.
     */
    public static LocalizationPrompt toCardPrompt(final CardProcessDetailsStateDetails stateDetails) {
        switch (stateDetails) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case CONNECTING_TO_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
            case CONNECTING_TO_ACCESSORY_UPDATING:
                return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
            case WAITING_FOR_CARD_PRESENTATION:
                return LocalizationPrompt.SWIPE_CARD_WITHOUT_AMOUNT;
            case COMPLETED:
                return LocalizationPrompt.COMPLETED;
            case FAILED:
                return LocalizationPrompt.FAILED;
            case ABORTED:
                return LocalizationPrompt.ABORTED;
            default:
                return LocalizationPrompt.NONE;
        }
    }

    /**
     * Checking for update, provisioning and updating all count as UPDATING_ACCESSORY, while a
     * connection retry stays in CONNECTING_TO_ACCESSORY.
     */
    public static AccessoryProcessDetailsState toAccessoryState(AccessoryProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return AccessoryProcessDetailsState.CREATED;
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_RETRYING:
                return AccessoryProcessDetailsState.CONNECTING_TO_ACCESSORY;
            case CHECKING_FOR_UPDATE:
            case PROVISIONING_ACCESSORY:
            case UPDATING_ACCESSORY:
                return AccessoryProcessDetailsState.UPDATING_ACCESSORY;
            case DISCONNECTING_FROM_ACCESSORY:
                return AccessoryProcessDetailsState.DISCONNECTING_FROM_ACCESSORY;
            case COMPLETED:
                return AccessoryProcessDetailsState.COMPLETED;
            case FAILED:
                return AccessoryProcessDetailsState.FAILED;
            case ABORTED:
                return AccessoryProcessDetailsState.ABORTED;
            default:
                return AccessoryProcessDetailsState.CREATED;

        }
    }

    /**
     * A connection retry shows the waiting-for-reader prompt and provisioning shows the
     * checking-for-update prompt, so neither has text of its own.
     */
    public static LocalizationPrompt toAccessoryPrompt(AccessoryProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case CONNECTING_TO_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
            case CONNECTING_TO_ACCESSORY_RETRYING:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
            case CHECKING_FOR_UPDATE:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
            case PROVISIONING_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
            case UPDATING_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
            case DISCONNECTING_FROM_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_DISCONNECTING;
            case COMPLETED:
                return LocalizationPrompt.COMPLETED;
            case FAILED:
                return LocalizationPrompt.FAILED;
            case ABORTED:
                return LocalizationPrompt.ABORTED;
            default:
                return LocalizationPrompt.NONE;

        }
    }

    /**
     * Unlike the other state mappers, unlisted details fall back to PROCESSING rather than
     * CREATED; INCONCLUSIVE, which has its own prompt in toTransactionPrompt, has no case here and
     * so maps to PROCESSING. PIN entry also counts as PROCESSING, while card presentation and card
     * removal have states of their own.
     */
    public static TransactionProcessDetailsState toTransactionState(TransactionProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return TransactionProcessDetailsState.CREATED;
            // Tip prompting is the only detail that maps to PREPARING.
            case PREPARING_TRANSACTION_ASKING_FOR_TIP:
                return TransactionProcessDetailsState.PREPARING;
            case INITIALIZING_TRANSACTION_QUERYING:
            case INITIALIZING_TRANSACTION_REGISTERING:
                return TransactionProcessDetailsState.INITIALIZING_TRANSACTION;
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
            case CONNECTING_TO_ACCESSORY_UPDATING:
            case CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK:
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY;
            case PROCESSING:
            case PROCESSING_ACTION_REQUIRED:
            case PROCESSING_COMPLETED:
            case PROCESSING_WAITING_FOR_PIN:
                return TransactionProcessDetailsState.PROCESSING;
            case PROCESSING_WAITING_FOR_CARD_PRESENTATION:
                return TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
            case PROCESSING_WAITING_FOR_CARD_REMOVAL:
                return TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
            // NOT_REFUNDABLE keeps a state of its own with the PROVIDER_NOT_REFUNDABLE prompt
            // rather than being folded into FAILED or DECLINED.
            case NOT_REFUNDABLE:
                return TransactionProcessDetailsState.NOT_REFUNDABLE;
            case APPROVED:
                return TransactionProcessDetailsState.APPROVED;
            case ACCEPTED:
                return TransactionProcessDetailsState.ACCEPTED;
            case DECLINED:
                return TransactionProcessDetailsState.DECLINED;
            case FAILED:
                return TransactionProcessDetailsState.FAILED;
            case ABORTED:
                return TransactionProcessDetailsState.ABORTED;
            default:
                return TransactionProcessDetailsState.PROCESSING;
        }
    }

    /**
     * isRefund only matters for the processing and result details, where it picks the refund
     * wording, e.g. (DECLINED, true) gives PROVIDER_DECLINED_REFUND and (DECLINED, false) gives
     * PROVIDER_DECLINED; the initialization and connection prompts are the same for both.
     */
    public static LocalizationPrompt toTransactionPrompt(TransactionProcessDetailsStateDetails stateDetails, boolean isRefund) {
        switch (stateDetails) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case PREPARING_TRANSACTION_ASKING_FOR_TIP:
                return LocalizationPrompt.PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP;
            case INITIALIZING_TRANSACTION_QUERYING:
                return LocalizationPrompt.PROVIDER_TRANSACTION_QUERYING;
            case INITIALIZING_TRANSACTION_REGISTERING:
                return LocalizationPrompt.PROVIDER_TRANSACTION_REGISTERING;
            case CONNECTING_TO_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
            case CONNECTING_TO_ACCESSORY_UPDATING:
                return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
            case CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONFIGURING_CONNECTION_LINK;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
            // These three share one prompt, so the action-required and completed sub-steps show no
            // text of their own while processing.
            case PROCESSING:
            case PROCESSING_ACTION_REQUIRED:
            case PROCESSING_COMPLETED:
                if (isRefund) {
                    return LocalizationPrompt.PROCESSING_REFUND;
                } else {
                    return LocalizationPrompt.PROCESSING_TRANSACTION;
                }
            // Returning NONE for card presentation and PIN entry means a caller that skips NONE
            // prompts, as the trackers do, posts no update for these steps.
            case PROCESSING_WAITING_FOR_CARD_PRESENTATION:
            case PROCESSING_WAITING_FOR_PIN:
                return LocalizationPrompt.NONE;
            // Card removal uses REMOVE_CARD_WITH_STATUS whether or not the transaction is a
            // refund.
            case PROCESSING_WAITING_FOR_CARD_REMOVAL:
                return LocalizationPrompt.REMOVE_CARD_WITH_STATUS;
            case NOT_REFUNDABLE:
                return LocalizationPrompt.PROVIDER_NOT_REFUNDABLE;
            case APPROVED:
                if (isRefund) {
                    return LocalizationPrompt.PROVIDER_APPROVED_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_APPROVED;
                }
            case ACCEPTED:
                if (isRefund) {
                    return LocalizationPrompt.PROVIDER_ACCEPTED_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_ACCEPTED;
                }
            case DECLINED:
                if (isRefund) {
                    return LocalizationPrompt.PROVIDER_DECLINED_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_DECLINED;
                }
            case ABORTED:
                if (isRefund) {
                    return LocalizationPrompt.PROVIDER_ABORTED_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_ABORTED;
                }
            case FAILED:
                if (isRefund) {
                    return LocalizationPrompt.PROVIDER_FAILED_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_FAILED;
                }
            case INCONCLUSIVE:
                if (isRefund) {
                    return LocalizationPrompt.PROVIDER_INCONCLUSIVE_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_INCONCLUSIVE;
                }
            // Unlisted details give NONE and so show nothing.
            default:
                return LocalizationPrompt.NONE;
        }
    }
}
