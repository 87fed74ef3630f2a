/*
 * Declares an adjustable configuration made only of paired setters and getters plus the nested
 * enums they take. Switches that pick one outcome take a single enum constant, while switches that
 * can combine take an EnumSet, which iterates in the enum's declaration order. The two delays are
 * plain long values with no unit fixed here, and noCvmLimit is a BigDecimal amount.
 * resetToDefaults is the only call that is neither a setter nor a getter, and the implementing
 * class decides which values it restores.
 */
package io.mpos.mock;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.DccDetails;

import java.math.BigDecimal;
import java.util.EnumSet;

public interface MockConfiguration {

    /**
     * Paired with setDelayLong; the long type fixes no unit or range, so this interface does not
     * rule out zero or negative values.
     */
    long getDelayLong();

    long getDelayShort();

    void setDelayLong(long delayLong);

    void setDelayShort(long delayShort);

    /**
     * The matching getter is spelled getReadCardBehaviour, and setDccBehaviour likewise pairs with
     * getDccBehaviour, so search for both spellings when tracing a switch.
     */
    void setReadCardBehavior(ReadCardBehavior behavior);

    ReadCardBehavior getReadCardBehaviour();

    /**
     * An empty set and a set holding only NONE are different EnumSet values, and nothing here
     * prevents NONE from being combined with REQUIRE_IDENTIFICATION.
     */
    void setGatewayOptions(EnumSet<GatewayOptions> gatewayOptions);

    EnumSet<GatewayOptions> getGatewayOptions();

    void setGatewayBehavior(GatewayBehavior behavior);

    GatewayBehavior getGatewayBehavior();

    void setGatewayProvisioningBehavior(GatewayProvisioningBehavior behavior);

    GatewayProvisioningBehavior getGatewayProvisioningBehavior();

    void setPaymentAccessoryBehavior(PaymentAccessoryBehavior behavior);

    PaymentAccessoryBehavior getPaymentAccessoryBehavior();

    void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions);

    EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions();

    void setPaymentAccessoryExtraFeatures(EnumSet<PaymentAccessoryExtraFeature> paymentAccessoryExtraFeatures);

    EnumSet<PaymentAccessoryExtraFeature> getPaymentAccessoryExtraFeatures();

    void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> components);

    EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents();

    void setUpdateBehavior(AccessoryUpdateBehavior updateBehavior);

    AccessoryUpdateBehavior getUpdateBehavior();

    void setPaymentDetailsScheme(PaymentDetailsScheme paymentDetailsScheme);

    PaymentDetailsScheme getPaymentDetailsScheme();

    void setPaymentAccessorySource(PaymentAccessorySource paymentAccessorySource);

    PaymentAccessorySource getPaymentAccessorySource();

    void setAccessoryConnectionBehavior(AccessoryConnectionBehavior behavior);

    AccessoryConnectionBehavior getAccessoryConnectionBehavior();

    void setWhitelistBehavior(WhitelistBehavior behavior);

    WhitelistBehavior getWhitelistBehavior();

    /**
     * Takes no arguments and returns nothing, so the implementing class decides the default value
     * of every switch.
     */
    void resetToDefaults();

    void setDccBehaviour(DccBehavior dccBehaviour);

    DccBehavior getDccBehaviour();

    void setDccDetails(DccDetails dccDetails);

    DccDetails getDccDetails();

    void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior behavior);

    PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior();

    void setTippingAccessoryComponentBehavior(TippingAccessoryComponentBehavior behavior);

    TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior();

    void setGatewayProcessingOptionsAllowedSources(EnumSet<PaymentDetailsSource> allowedSources);

    EnumSet<PaymentDetailsSource> getGatewayProcessingOptionsAllowedSources();

    void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> supportedAccessoryComponentTypes);

    EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes();

    /* Mock specific interaction components */

    void setAskForConfirmationInteractionComponentBehavior(AskForConfirmationInteractionComponentBehavior askForConfirmationInteractionComponentBehavior);

    AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior();

    void setAskForNumberInteractionComponentBehavior(AskForNumberInteractionComponentBehavior askForNumberInteractionComponentBehavior);

    AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior();

    void setSupportedGatewayFeatures(EnumSet<GatewayFeature> supportedGatewayFeatures);

    EnumSet<GatewayFeature> getSupportedGatewayFeatures();

    /**
     * BigDecimal keeps the scale it was given, so 25 and 25.00 differ under equals, while
     * compareTo returns 0 for them.
     */
    void setNoCvmLimit(BigDecimal noCvmLimit);

    BigDecimal getNoCvmLimit();

    /**
     * Its getter is named getSubmitTransactionBehavior, not getSubmitTransactionsBatchBehavior.
     */
    void setSubmitTransactionsBatchBehavior(SubmitTransactionsBatchBehavior behavior);

    SubmitTransactionsBatchBehavior getSubmitTransactionBehavior();

    void setSynchronizeConfigurationBehavior(SynchronizeConfigurationBehavior behavior);

    SynchronizeConfigurationBehavior getSynchronizeConfigurationBehavior();

    /**
     * Takes a set, so QUICK_CHIP and US_MAGSTRIPE can be selected together, or neither can be
     * selected by passing an empty set.
     */
    void setProcessingWorkflowBehaviors(EnumSet<ProcessingWorkflowBehavior> processingWorkflowBehaviors);

    EnumSet<ProcessingWorkflowBehavior> getProcessingWorkflowBehaviors();

    enum GatewayOptions {
        NONE,
        REQUIRE_IDENTIFICATION,
    }

    /**
     * These constants are flags meant to be combined in an EnumSet, so reordering them changes the
     * iteration order that callers see.
     */
    enum PaymentAccessoryOptions {
        NONE,
        ONLINE_PIN,
        PIN_ASK_OK,
        PIN_WRONG,
        PIN_RETRY,
        PIN_LAST_TRY,
        PIN_BYPASS,
        ASK_SIGNATURE
    }

    /**
     * This enum holds a single constant, so a set of these is either empty or contains NFC alone.
     */
    enum PaymentAccessoryExtraFeature {
        NFC,

    }

    /**
     * The setter takes one constant rather than a set, so only one of these outcomes can be
     * selected at a time.
     */
    enum GatewayBehavior {
        APPROVE,
        APPROVE_EARLY,
        DECLINE,
        ERROR_DURING_REGISTER,
        ERROR_DURING_LOOKUP,
        ERROR_DURING_EXECUTE,
        ERROR_DURING_FINALIZE_OR_VOID,
        INCONCLUSIVE_DURING_EXECUTE,
        INCONCLUSIVE_DURING_FINALIZE_OR_VOID
    }

    enum GatewayProvisioningBehavior {
        SUCCESS,
        ERROR,
    }

    enum PaymentAccessoryBehavior {
        APPROVE,
        DECLINE_OFFLINE,
        DECLINE_ONLINE,
        ABORT,
        ERROR
    }

    enum PaymentAccessorySource {
        ICC,
        ICC_WITH_MULTIPLE_APPS,
        MAGSTRIPE,
        NFC
    }

    enum AccessoryConnectionBehavior {
        SUCCESS,
        BUSY,
        NOT_FOUND
    }

    enum WhitelistBehavior {
        INCLUDE_CONNECTED,
        EXCLUDE_CONNECTED
    }

    enum AccessoryUpdateBehavior {
        NO_UPDATE,
        UPDATE_AVAILABLE_AND_REQUIRED,
        ERROR_DURING_CHECK_REQUIREMENTS,
        ERROR_DURING_UPDATE
    }

    enum TippingAccessoryComponentBehavior {
        ENTERED,
        NO_TIP,
        ERROR
    }

    enum PrinterAccessoryComponentBehavior {
        NORMAL,
        EMPTY_PAPER,
        COVER_OPEN
    }

    enum DccBehavior {
        NOT_AVAILABLE,
        APPLIED,
        NOT_APPLIED,
    }

    enum AskForConfirmationInteractionComponentBehavior {
        OK_PRESSED,
        CANCEL_PRESSED,
        BACK_PRESSED,
        NUMERIC_PRESSED,
        IS_BUSY
    }

    enum AskForNumberInteractionComponentBehavior {
        SUCCESS,
        ABORT,
        IS_BUSY
    }

    enum ReadCardBehavior {
        CARD_SWIPED,
        ABORTED,
        FAILED,
        IS_BUSY
    }

    enum GatewayFeature {
        READ_LOYALTY_CARD,
        OFFLINE_TRANSACTIONS
    }

    enum ProcessingWorkflowBehavior {
        QUICK_CHIP,
        US_MAGSTRIPE
    }

    enum SynchronizeConfigurationBehavior {
        SUCCESS,
        ERROR
    }

    /**
     * This enum has three outcomes, compared with two in SynchronizeConfigurationBehavior, so a
     * switch over it needs a PENDING_MANUAL_REVIEW branch.
     */
    enum SubmitTransactionsBatchBehavior {
        SUCCESS,
        ERROR,
        PENDING_MANUAL_REVIEW
    }
}
