package io.mpos.paymentdetails;

/**
 * A card can correspond to a card scheme.
 */
public enum PaymentDetailsScheme {

    /**
     * A card of unknown type.
     */
    UNKNOWN,

    /**
     * All types of American Express cards (credit).
     */
    AMERICAN_EXPRESS,

    /**
     * All types of Diners Cards (credit).
     */
    DINERS,

    /**
     * All types of Discover cards (credit).
     */
    DISCOVER,

    /**
     * All types of JCB Cards (credit).
     */
    JCB,

    /**
     * All types of Maestro cards (debit). Usually issued by Mastercard.
     */
    MAESTRO,

    /**
     * All types of Mastercard. Will be used for credit, debit and prepaid cards.
     */
    MASTERCARD,

    /**
     * All types of UnionPay cards.
     */
    UNION_PAY,

    /**
     * All types of Visa cards. Will be used for credit, debit and prepaid cards.
     */
    VISA,

    /**
     * Visa Electron cards (debit).
     */
    VISA_ELECTRON,

    /**
     * Visa Interlink cards (debit).
     */
    VISA_INTERLINK,

    /**
     * All types of common debit cards issued by Discover Financial Services (debit).
     */
    DISCOVER_COMMON_DEBIT,

    /**
     * All types of common debit cards issued by Mastercard (debit).
     */
    MASTERCARD_COMMON_DEBIT,

    /**
     * All types of common debit cards issued by Visa (debit).
     */
    VISA_COMMON_DEBIT,

    /**
     * GH Link debit card (debit)
     */
    GH_LINK;

    /**
     * The Mastercard family is exactly MASTERCARD, MASTERCARD_COMMON_DEBIT and MAESTRO.
     */
    public boolean isMastercardFamily() {
        switch (this) {
            case MASTERCARD:
            case MASTERCARD_COMMON_DEBIT:
            case MAESTRO:
                return true;
            // These cases only fall through to default. Any constant added later also returns
            // false unless it is listed above.
            case AMERICAN_EXPRESS:
            case DINERS:
            case DISCOVER:
            case DISCOVER_COMMON_DEBIT:
            case GH_LINK:
            case JCB:
            case UNKNOWN:
            case VISA:
            case VISA_COMMON_DEBIT:
            case VISA_ELECTRON:
            case VISA_INTERLINK:
            case UNION_PAY:
            default:
                return false;
        }
    }

    /**
     * The Visa family is exactly the four VISA constants. Every other scheme, including a newly
     * added one, returns false.
     */
    public boolean isVisaFamily() {
        switch(this) {
            case VISA:
            case VISA_COMMON_DEBIT:
            case VISA_ELECTRON:
            case VISA_INTERLINK:
                return true;
            default:
                return false;
        }
    }
}
