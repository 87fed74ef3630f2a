/*
 * Holds a changeable set of behaviour switches that a mock payment environment reads through the
 * MockConfiguration getters, and lets a transaction amount select a canned scenario. There are two
 * static instances: a default one returned by getDefault and a current one returned by getCurrent.
 * applyAmount compares an amount against the AMOUNT_ constants. On a match it calls an apply
 * method, which runs resetBehaviors first and then changes one or two fields; with no match it
 * copies the default instance's scenario fields onto the receiver through copyFrom. Setters and
 * resetToDefaults change fields directly, and fields that no scenario path touches, such as the
 * DCC details, keep whatever a setter last gave them.
 */
package io.mpos.mockconfig;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.transactions.DccDetails;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Standard mock configuration. See {@link MockConfiguration} for an explanation of its possible values.
 */
public class DefaultMockConfiguration implements MockConfiguration {

    /**
     * Every amount below except AMOUNT_DEFAULT is tested in applyAmount with compareTo, so its
     * scale does not matter. AMOUNT_DEFAULT is never tested there, so an amount of 12.34 takes the
     * fallback branch like any unlisted amount.
     */
    public static final BigDecimal AMOUNT_DEFAULT = new BigDecimal("12.34");
    /**
     * An amount of 106 or 106.00 only runs resetBehaviors and adds no scenario on top of it.
     */
    public static final BigDecimal AMOUNT_RESET = new BigDecimal("106");
    public static final BigDecimal AMOUNT_PIN_ASK_OK = new BigDecimal("107.1");
    public static final BigDecimal AMOUNT_ASK_SIGNATURE = new BigDecimal("108.2");
    public static final BigDecimal AMOUNT_DECLINE_OFFLINE = new BigDecimal("109.3");
    public static final BigDecimal AMOUNT_DECLINE_ONLINE = new BigDecimal("110.4");
    public static final BigDecimal AMOUNT_ABORT = new BigDecimal("111.5");
    public static final BigDecimal AMOUNT_PIN_ABORT = new BigDecimal("112.6");
    /**
     * 113.73 selects the ICC-with-multiple-apps card source.
     */
    public static final BigDecimal AMOUNT_ICC_MULTIPLE_APPS = new BigDecimal("113.73");

    /**
     * Most constants from here on select a gateway behaviour. AMOUNT_MASTERCARD changes the scheme
     * and gateway options, and AMOUNT_DCC_APPLIED changes the DCC behaviour. AMOUNT_GATEWAY_ERROR
     * is written with one decimal place, but 115 still matches it because compareTo ignores scale.
     */
    public static final BigDecimal AMOUNT_GATEWAY_DECLINE = new BigDecimal("114.99");
    public static final BigDecimal AMOUNT_GATEWAY_ERROR = new BigDecimal("115.0");
    public static final BigDecimal AMOUNT_MASTERCARD = new BigDecimal("116.55");
    public static final BigDecimal AMOUNT_GATEWAY_INCONCLUSIVE = new BigDecimal("117.7");
    public static final BigDecimal AMOUNT_APPROVE_EARLY = new BigDecimal("102.79");
    /**
     * 116.54 is one cent below AMOUNT_MASTERCARD. Both are exact comparisons with no rounding, so
     * 116.55 gives the card-scheme scenario and 116.54 gives the DCC scenario.
     */
    public static final BigDecimal AMOUNT_DCC_APPLIED = new BigDecimal("116.54");


    /**
     * sCurrentInstance is a separate object from sDefaultInstance, so the fallback in applyAmount
     * copies the default scenario back onto it: an ordinary amount does not keep the scenario of
     * the amount before it.
     */
    private static DefaultMockConfiguration sDefaultInstance = new DefaultMockConfiguration();
    /**
     * getCurrent hands out this object, and because the field is static, every caller of
     * getCurrent reads and changes the same instance.
     */
    private static DefaultMockConfiguration sCurrentInstance = new DefaultMockConfiguration();

    /**
     * These initialisers match the values that resetBehaviors assigns, so a new instance starts in
     * the state that method restores. The one exception is mUpdateRequirementComponents, which
     * starts as null instead of an empty set.
     */
    private PaymentAccessoryBehavior mPaymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
    /**
     * When no option is active, this set holds NONE instead of being empty.
     * setPaymentAccessoryOptions keeps that rule by mapping null to a set of NONE.
     */
    private EnumSet<PaymentAccessoryOptions> mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
    /**
     * No amount scenario and no copyFrom touches this set. Only its setter and resetToDefaults
     * change it.
     */
    private EnumSet<PaymentAccessoryExtraFeature> mPaymentAccessoryExtraFeatures = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
    private PaymentAccessorySource mPaymentAccessorySource = PaymentAccessorySource.ICC;

    private GatewayBehavior mGatewayBehavior = GatewayBehavior.APPROVE;
    private GatewayProvisioningBehavior mGatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
    private EnumSet<GatewayOptions> mGatewayOptions = EnumSet.of(GatewayOptions.NONE);
    /**
     * Starts with every PaymentDetailsSource and changes only through its setter and
     * resetToDefaults, so amount scenarios leave it as it was set.
     */
    private EnumSet<PaymentDetailsSource> mGatewayProcessingOptionsAllowedSources = EnumSet.allOf(PaymentDetailsSource.class);
    private EnumSet<GatewayFeature> mSupportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);

    private AccessoryUpdateBehavior mAccessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
    private AccessoryConnectionBehavior mAccessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
    /**
     * Has no initialiser, so it is null on a new instance, sDefaultInstance included.
     * resetBehaviors replaces it with an empty set. copyFrom copies the default instance's value,
     * which stays null unless a setter was called on the default.
     */
    private EnumSet<AccessoryUpdateRequirementComponent> mUpdateRequirementComponents;
    private EnumSet<ProcessingWorkflowBehavior> mProcessingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);

    private TippingAccessoryComponentBehavior mTippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
    private PrinterAccessoryComponentBehavior mPrinterAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
    private AskForConfirmationInteractionComponentBehavior mAskForConfirmationInteractionComponentBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
    private AskForNumberInteractionComponentBehavior mAskForNumberInteractionComponentBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
    private ReadCardBehavior mReadCardBehaviour = ReadCardBehavior.CARD_SWIPED;
    private EnumSet<AccessoryComponentType> mSupportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);

    private WhitelistBehavior mWhitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;

    private PaymentDetailsScheme mPaymentDetailsScheme = PaymentDetailsScheme.VISA;
    /**
     * Every scenario path sets this back to zero through resetBehaviors, or to the default
     * instance's value through copyFrom.
     */
    private BigDecimal mNoCvmLimit = BigDecimal.ZERO;

    private DccBehavior mDccBehaviour = DccBehavior.NOT_AVAILABLE;
    /**
     * Replaced only by setDccDetails. Neither reset method nor copyFrom assigns it, so the same
     * details object stays in place across every amount scenario.
     */
    private DccDetails mDccDetails = new DefaultDccDetails();

    /**
     * The two delays change only through their setters and resetToDefaults, which puts back 500
     * and 700.
     */
    private long mDelayShort = 500L;
    private long mDelayLong = 700L;

    private SubmitTransactionsBatchBehavior mSubmitTransactionBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
    private SynchronizeConfigurationBehavior mSynchronizeConfigurationBehavior = SynchronizeConfigurationBehavior.SUCCESS;

    /**
     * Starts false as a boolean field. resetToDefaults assigns false and isReset returns it.
     */
    private boolean mIsReset;

    /**
     * Returns the same static object on every call, typed as the interface.
     */
    public static MockConfiguration getCurrent() {
        return sCurrentInstance;
    }

    /**
     * This copies the scenario fields, DCC behaviour included, from the given configuration into
     * this one. The DCC details, delays, provisioning behaviour, allowed sources, extra features
     * and the reset flag are not copied and keep their current values.
     */
    private void copyFrom(DefaultMockConfiguration pDefaultConfiguration) {
        mPaymentAccessoryBehavior = pDefaultConfiguration.mPaymentAccessoryBehavior;
        // EnumSet references are assigned here, not duplicated. After copyFrom, this instance and
        // the default share the same set objects, so changing one set in place through a getter
        // changes both configurations.
        mPaymentAccessoryOptions = pDefaultConfiguration.mPaymentAccessoryOptions;
        mPaymentAccessorySource = pDefaultConfiguration.mPaymentAccessorySource;
        mPaymentDetailsScheme = pDefaultConfiguration.mPaymentDetailsScheme;
        mGatewayBehavior = pDefaultConfiguration.mGatewayBehavior;
        mGatewayOptions = pDefaultConfiguration.mGatewayOptions;
        mAccessoryUpdateBehavior = pDefaultConfiguration.mAccessoryUpdateBehavior;
        mAccessoryConnectionBehavior = pDefaultConfiguration.mAccessoryConnectionBehavior;
        // Copies null when the default instance's update requirement components were never set.
        mUpdateRequirementComponents = pDefaultConfiguration.mUpdateRequirementComponents;
        mTippingAccessoryComponentBehavior = pDefaultConfiguration.mTippingAccessoryComponentBehavior;
        mPrinterAccessoryComponentBehavior = pDefaultConfiguration.mPrinterAccessoryComponentBehavior;
        mAskForConfirmationInteractionComponentBehavior = pDefaultConfiguration.mAskForConfirmationInteractionComponentBehavior;
        mAskForNumberInteractionComponentBehavior = pDefaultConfiguration.mAskForNumberInteractionComponentBehavior;
        mReadCardBehaviour = pDefaultConfiguration.mReadCardBehaviour;
        mSubmitTransactionBehavior = pDefaultConfiguration.mSubmitTransactionBehavior;
        mSynchronizeConfigurationBehavior = pDefaultConfiguration.mSynchronizeConfigurationBehavior;
        mSupportedAccessoryComponentTypes = pDefaultConfiguration.mSupportedAccessoryComponentTypes;
        mWhitelistBehavior = pDefaultConfiguration.mWhitelistBehavior;
        // Assigns a fresh full set instead of the default's value. A restricted feature set on the
        // default instance therefore does not carry over here.
        mSupportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        mProcessingWorkflowBehaviors = pDefaultConfiguration.mProcessingWorkflowBehaviors;
        mNoCvmLimit = pDefaultConfiguration.mNoCvmLimit;
        // After a 116.54 scenario, a plain amount such as 12.34 sets DCC back to the default
        // instance's value. That value is NOT_AVAILABLE unless setDccBehaviour was called on the
        // default.
        mDccBehaviour = pDefaultConfiguration.mDccBehaviour;
    }

    /**
     * Get the default configuration.
     */
    public static MockConfiguration getDefault() {
        // Returns the same static object on every call. Setters called on it change what the
        // fallback branch of applyAmount later copies into other instances.
        return sDefaultInstance;
    }

    /**
     * This restores the fields that amount scenarios change, so each scenario starts from a clean
     * base instead of stacking on the previous one. It restores the DCC behaviour and leaves the
     * DCC details, delays, provisioning behaviour, allowed sources, extra features and the reset
     * flag untouched. It also sets the update requirement components to an empty set rather than null.
     */
    private void resetBehaviors() {
        // Each set field gets a new EnumSet. After this runs, the instance no longer shares set
        // objects with the default instance, even if an earlier copyFrom made them shared.
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        mPaymentAccessorySource = PaymentAccessorySource.ICC;
        mPaymentDetailsScheme = PaymentDetailsScheme.VISA;

        mGatewayBehavior = GatewayBehavior.APPROVE;
        mGatewayOptions = EnumSet.of(GatewayOptions.NONE);
        mAccessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        mAccessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
        mUpdateRequirementComponents = EnumSet.noneOf(AccessoryUpdateRequirementComponent.class);
        mTippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
        mPrinterAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
        mAskForConfirmationInteractionComponentBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        mAskForNumberInteractionComponentBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        mReadCardBehaviour = ReadCardBehavior.CARD_SWIPED;
        mSubmitTransactionBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
        mSynchronizeConfigurationBehavior = SynchronizeConfigurationBehavior.SUCCESS;
        mSupportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
        mWhitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
        mSupportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        mProcessingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        mNoCvmLimit = BigDecimal.ZERO;
        // Because DCC behaviour is restored here, any scenario other than applyDccApplied clears
        // an earlier APPLIED state.
        mDccBehaviour = DccBehavior.NOT_AVAILABLE;
    }

    /**
     * Each apply method calls resetBehaviors before setting its own field. Reversing that order
     * would wipe the scenario value straight after setting it.
     */
    private void applyPinAskOk() {
        resetBehaviors();
        // Replaces the whole options set, so NONE is not kept alongside PIN_ASK_OK.
        mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
    }

    private void applyAskSignature() {
        resetBehaviors();
        mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.ASK_SIGNATURE);
    }

    private void applyDeclineOffline() {
        resetBehaviors();
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_OFFLINE;
    }

    private void applyDeclineOnline() {
        resetBehaviors();
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_ONLINE;
    }

    private void applyAbort() {
        resetBehaviors();
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    /**
     * Together with applyMastercard, one of two scenarios that set two fields. It combines the PIN
     * option with the ABORT behaviour, so the flow asks for a PIN and then aborts.
     */
    private void applyPinAbort() {
        resetBehaviors();
        mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    private void applyIccMultipleApps() {
        resetBehaviors();
        // Only the card source changes; the behaviour stays APPROVE after the reset.
        mPaymentAccessorySource = PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS;
    }

    private void applyGatewayDecline() {
        resetBehaviors();
        mGatewayBehavior = GatewayBehavior.DECLINE;
    }

    private void applyGatewayError() {
        resetBehaviors();
        // The gateway error applies during finalize or void. Authorisation itself keeps the reset
        // defaults.
        mGatewayBehavior = GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID;
    }

    /**
     * Changes the scheme to MASTERCARD and replaces the gateway options with
     * REQUIRE_IDENTIFICATION, so NONE is no longer in that set.
     */
    private void applyMastercard() {
        resetBehaviors();
        mPaymentDetailsScheme = PaymentDetailsScheme.MASTERCARD;
        mGatewayOptions = EnumSet.of(GatewayOptions.REQUIRE_IDENTIFICATION);
    }

    private void applyGatewayInconclusive() {
        resetBehaviors();
        // Like applyGatewayError, this affects only the finalize or void step, and reports it as
        // inconclusive.
        mGatewayBehavior = GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID;
    }

    private void applyApproveEarly() {
        resetBehaviors();
        mGatewayBehavior = GatewayBehavior.APPROVE_EARLY;
    }

    /**
     * Selects a scenario by numeric equality through compareTo. For example, 107.10 matches
     * AMOUNT_PIN_ASK_OK (107.1), which equals would reject because the scales differ. Each branch
     * returns straight after its apply call, and all the constants are distinct, so at most one
     * scenario runs and the order of the tests does not change the result.
     */
    public void applyAmount(BigDecimal amount) {

        // A null amount leaves the configuration unchanged. Without this check, the first
        // compareTo call would throw a NullPointerException.
        if (amount == null) {
            return;
        }

        BigDecimal ammount = AMOUNT_ICC_MULTIPLE_APPS;

        // 106 only runs resetBehaviors, while an unmatched amount copies the default instance. The
        // two results differ when the default was changed through setters, and in
        // mUpdateRequirementComponents, which ends as an empty set here but is copied as null from
        // an untouched default.
        if (amount.compareTo(AMOUNT_RESET) == 0) {
            resetBehaviors();
            return;
        }

        if (amount.compareTo(AMOUNT_PIN_ASK_OK) == 0) {
            applyPinAskOk();
            return;
        }

        if (amount.compareTo(AMOUNT_ASK_SIGNATURE) == 0) {
            applyAskSignature();
            return;
        }

        if (amount.compareTo(AMOUNT_DECLINE_OFFLINE) == 0) {
            applyDeclineOffline();
            return;
        }

        if (amount.compareTo(AMOUNT_DECLINE_ONLINE) == 0) {
            applyDeclineOnline();
            return;
        }

        if (amount.compareTo(AMOUNT_ABORT) == 0) {
            applyAbort();
            return;
        }

        if (amount.compareTo(AMOUNT_PIN_ABORT) == 0) {
            applyPinAbort();
            return;
        }

        if (amount.compareTo(AMOUNT_ICC_MULTIPLE_APPS) == 0) {
            applyIccMultipleApps();
            return;
        }

        if (amount.compareTo(AMOUNT_GATEWAY_DECLINE) == 0) {
            applyGatewayDecline();
            return;
        }

        if (amount.compareTo(AMOUNT_GATEWAY_ERROR) == 0) {
            applyGatewayError();
            return;
        }

        if (amount.compareTo(AMOUNT_MASTERCARD) == 0) {
            applyMastercard();
            return;
        }

        if (amount.compareTo(AMOUNT_GATEWAY_INCONCLUSIVE) == 0) {
            applyGatewayInconclusive();
            return;
        }

        if (amount.compareTo(AMOUNT_APPROVE_EARLY) == 0) {
            applyApproveEarly();
            return;
        }

        // This is the last scenario test. Any amount that gets past it, such as 12.34 or 50, falls
        // through to copying the default instance, which also undoes any earlier scenario on this
        // object.
        if (amount.compareTo(AMOUNT_DCC_APPLIED) == 0) {
            applyDccApplied();
            return;
        }


        // Default
        this.copyFrom(sDefaultInstance);
    }

    /**
     * This scenario sets DCC to APPLIED. Later amount scenarios and the fallback branch restore
     * the DCC behaviour.
     */
    void applyDccApplied() {
        // Unlike the other apply methods, this one is package-private, so code in the same package
        // can trigger the DCC scenario directly without going through an amount.
        resetBehaviors();
        mDccBehaviour = DccBehavior.APPLIED;
    }

    /**
     * Returns the stored flag; resetToDefaults sets it to false.
     */
    public boolean isReset() {
        return mIsReset;
    }

    //// IMPLEMENTED INTERFACE

    @Override
    public AccessoryConnectionBehavior getAccessoryConnectionBehavior() {
        // Getters return the stored references. Every EnumSet result is the live set, so a caller
        // that adds or removes elements changes this configuration, and after copyFrom possibly
        // the default instance too.
        return mAccessoryConnectionBehavior;
    }

    @Override
    public AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior() {
        return mAskForConfirmationInteractionComponentBehavior;
    }

    @Override
    public AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior() {
        return mAskForNumberInteractionComponentBehavior;
    }

    @Override
    public DccBehavior getDccBehaviour() {
        return mDccBehaviour;
    }

    @Override
    public DccDetails getDccDetails() {
        // Returns the same DCC details object that setDccDetails stored or that the field
        // initialiser created.
        return mDccDetails;
    }

    @Override
    public long getDelayLong() {
        return mDelayLong;
    }

    @Override
    public long getDelayShort() {
        return mDelayShort;
    }

    @Override
    public GatewayBehavior getGatewayBehavior() {
        return mGatewayBehavior;
    }

    @Override
    public EnumSet<GatewayOptions> getGatewayOptions() {
        // Not null after construction, a reset or setGatewayOptions, since that setter maps null
        // to a set of NONE.
        return mGatewayOptions;
    }

    @Override
    public EnumSet<PaymentDetailsSource> getGatewayProcessingOptionsAllowedSources() {
        return mGatewayProcessingOptionsAllowedSources;
    }

    @Override
    public GatewayProvisioningBehavior getGatewayProvisioningBehavior() {
        return mGatewayProvisioningBehavior;
    }

    @Override
    public BigDecimal getNoCvmLimit() {
        // The value is a BigDecimal, so callers compare it with compareTo; zero is the starting
        // value.
        return mNoCvmLimit;
    }

    @Override
    public PaymentAccessoryBehavior getPaymentAccessoryBehavior() {
        return mPaymentAccessoryBehavior;
    }

    @Override
    public EnumSet<PaymentAccessoryExtraFeature> getPaymentAccessoryExtraFeatures() {
        return mPaymentAccessoryExtraFeatures;
    }

    @Override
    public EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions() {
        return mPaymentAccessoryOptions;
    }

    @Override
    public PaymentAccessorySource getPaymentAccessorySource() {
        return mPaymentAccessorySource;
    }

    @Override
    public PaymentDetailsScheme getPaymentDetailsScheme() {
        return mPaymentDetailsScheme;
    }

    @Override
    public PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior() {
        return mPrinterAccessoryComponentBehavior;
    }

    @Override
    public EnumSet<ProcessingWorkflowBehavior> getProcessingWorkflowBehaviors() {
        // Empty after construction or a reset, but setProcessingWorkflowBehaviors stores null as
        // given.
        return mProcessingWorkflowBehaviors;
    }

    @Override
    public ReadCardBehavior getReadCardBehaviour() {
        return mReadCardBehaviour;
    }

    @Override
    public SubmitTransactionsBatchBehavior getSubmitTransactionBehavior() {
        return mSubmitTransactionBehavior;
    }

    @Override
    public EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes() {
        return mSupportedAccessoryComponentTypes;
    }

    @Override
    public EnumSet<GatewayFeature> getSupportedGatewayFeatures() {
        return mSupportedGatewayFeatures;
    }

    @Override
    public SynchronizeConfigurationBehavior getSynchronizeConfigurationBehavior() {
        return mSynchronizeConfigurationBehavior;
    }

    @Override
    public TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior() {
        return mTippingAccessoryComponentBehavior;
    }

    @Override
    public AccessoryUpdateBehavior getUpdateBehavior() {
        return mAccessoryUpdateBehavior;
    }

    @Override
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents() {
        // Can return null on an instance where neither resetBehaviors nor the setter has run, such
        // as an untouched sDefaultInstance.
        return mUpdateRequirementComponents;
    }

    @Override
    public WhitelistBehavior getWhitelistBehavior() {
        return mWhitelistBehavior;
    }

    @Override
    public void resetToDefaults() {
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        mPaymentAccessoryExtraFeatures = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
        mPaymentAccessorySource = PaymentAccessorySource.ICC;
        mGatewayBehavior = GatewayBehavior.APPROVE;
        mGatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
        mGatewayOptions = EnumSet.of(GatewayOptions.NONE);
        mGatewayProcessingOptionsAllowedSources = EnumSet.allOf(PaymentDetailsSource.class);
        mAccessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        mAccessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
        mPrinterAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
        mAskForConfirmationInteractionComponentBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        mAskForNumberInteractionComponentBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        mReadCardBehaviour = ReadCardBehavior.CARD_SWIPED;
        mSupportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
        mPaymentDetailsScheme = PaymentDetailsScheme.VISA;
        mWhitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
        mSupportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        mProcessingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        mNoCvmLimit = BigDecimal.ZERO;
        mDelayShort = 500;
        mDelayLong = 700;
        // After any call, isReset returns false.
        mIsReset = false;
    }

    @Override
    public void setAccessoryConnectionBehavior(AccessoryConnectionBehavior accessoryConnectionBehavior) {
        mAccessoryConnectionBehavior = accessoryConnectionBehavior;
    }

    @Override
    public void setAskForConfirmationInteractionComponentBehavior(AskForConfirmationInteractionComponentBehavior askForConfirmationInteractionComponentBehavior) {
        mAskForConfirmationInteractionComponentBehavior = askForConfirmationInteractionComponentBehavior;
    }

    @Override
    public void setAskForNumberInteractionComponentBehavior(AskForNumberInteractionComponentBehavior askForNumberInteractionComponentBehavior) {
        mAskForNumberInteractionComponentBehavior = askForNumberInteractionComponentBehavior;
    }

    @Override
    public void setDccBehaviour(DccBehavior dccBehaviour) {
        mDccBehaviour = dccBehaviour;
    }

    @Override
    public void setDccDetails(DccDetails dccDetails) {
        mDccDetails = dccDetails;
    }

    @Override
    public void setDelayLong(long delayLong) {
        mDelayLong = delayLong;
    }

    @Override
    public void setDelayShort(long delayShort) {
        mDelayShort = delayShort;
    }

    @Override
    public void setGatewayBehavior(GatewayBehavior gatewayBehavior) {
        mGatewayBehavior = gatewayBehavior;
    }

    @Override
    public void setGatewayOptions(EnumSet<GatewayOptions> gatewayOptions) {
        // A null argument becomes a set of NONE, so getGatewayOptions does not return null after
        // this setter.
        mGatewayOptions = gatewayOptions == null ? EnumSet.of(GatewayOptions.NONE) : gatewayOptions;
    }

    @Override
    public void setGatewayProcessingOptionsAllowedSources(EnumSet<PaymentDetailsSource> gatewayProcessingOptionsAllowedSources) {
        // Stores the argument as given, including null, so
        // getGatewayProcessingOptionsAllowedSources may then return null. The same holds for the
        // other setters without a null mapping.
        mGatewayProcessingOptionsAllowedSources = gatewayProcessingOptionsAllowedSources;
    }

    @Override
    public void setGatewayProvisioningBehavior(GatewayProvisioningBehavior gatewayProvisioningBehavior) {
        mGatewayProvisioningBehavior = gatewayProvisioningBehavior;
    }

    @Override
    public void setNoCvmLimit(BigDecimal noCvmLimit) {
        mNoCvmLimit = noCvmLimit;
    }

    @Override
    public void setPaymentAccessoryBehavior(PaymentAccessoryBehavior paymentAccessoryBehavior) {
        mPaymentAccessoryBehavior = paymentAccessoryBehavior;
    }

    @Override
    public void setPaymentAccessoryExtraFeatures(EnumSet<PaymentAccessoryExtraFeature> paymentAccessoryExtraFeatures) {
        // Keeps the caller's set object itself, so later changes the caller makes to that set show
        // up here.
        mPaymentAccessoryExtraFeatures = paymentAccessoryExtraFeatures;
    }

    @Override
    public void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions) {
        // Like setGatewayOptions, this maps null to a set of NONE to keep the options field
        // non-null.
        mPaymentAccessoryOptions = paymentAccessoryOptions == null ? EnumSet.of(PaymentAccessoryOptions.NONE) : paymentAccessoryOptions;
    }

    @Override
    public void setPaymentAccessorySource(PaymentAccessorySource paymentAccessorySource) {
        mPaymentAccessorySource = paymentAccessorySource;
    }

    @Override
    public void setPaymentDetailsScheme(PaymentDetailsScheme paymentDetailsScheme) {
        mPaymentDetailsScheme = paymentDetailsScheme;
    }

    @Override
    public void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior printerAccessoryComponentBehavior) {
        mPrinterAccessoryComponentBehavior = printerAccessoryComponentBehavior;
    }

    @Override
    public void setProcessingWorkflowBehaviors(EnumSet<ProcessingWorkflowBehavior> processingWorkflowBehaviors) {
        // Stores null as given. Later, resetBehaviors, copyFrom or resetToDefaults replaces it.
        mProcessingWorkflowBehaviors = processingWorkflowBehaviors;
    }

    @Override
    public void setReadCardBehavior(ReadCardBehavior readCardBehaviour) {
        mReadCardBehaviour = readCardBehaviour;
    }

    @Override
    public void setSubmitTransactionsBatchBehavior(SubmitTransactionsBatchBehavior submitTransactionBehavior) {
        mSubmitTransactionBehavior = submitTransactionBehavior;
    }

    @Override
    public void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> supportedAccessoryComponentTypes) {
        mSupportedAccessoryComponentTypes = supportedAccessoryComponentTypes;
    }

    @Override
    public void setSupportedGatewayFeatures(EnumSet<GatewayFeature> supportedGatewayFeatures) {
        // A reduced set here lasts until the next amount scenario or copyFrom, because both assign
        // a fresh full set of GatewayFeature.
        mSupportedGatewayFeatures = supportedGatewayFeatures;
    }

    @Override
    public void setSynchronizeConfigurationBehavior(SynchronizeConfigurationBehavior synchronizeConfigurationBehavior) {
        this.mSynchronizeConfigurationBehavior = synchronizeConfigurationBehavior;
    }

    @Override
    public void setTippingAccessoryComponentBehavior(TippingAccessoryComponentBehavior tippingAccessoryComponentBehavior) {
        mTippingAccessoryComponentBehavior = tippingAccessoryComponentBehavior;
    }

    @Override
    public void setUpdateBehavior(AccessoryUpdateBehavior accessoryUpdateBehavior) {
        mAccessoryUpdateBehavior = accessoryUpdateBehavior;
    }

    @Override
    public void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponents) {
        // Stores the argument as given. When called on sDefaultInstance, this decides what
        // copyFrom later copies into other instances.
        mUpdateRequirementComponents = updateRequirementComponents;
    }

    @Override
    public void setWhitelistBehavior(WhitelistBehavior whitelistBehavior) {
        mWhitelistBehavior = whitelistBehavior;
    }

    @Override
    public String toString() {
        // Prints only some of the fields. The DCC details, connection behaviour, whitelist
        // behaviour, no-CVM limit and several others do not appear in the output.
        return "DefaultMockConfiguration{" +
                "mPaymentAccessoryBehavior=" + mPaymentAccessoryBehavior +
                ", mPaymentAccessoryOptions=" + mPaymentAccessoryOptions +
                ", mPaymentAccessorySource=" + mPaymentAccessorySource +
                ", mGatewayBehavior=" + mGatewayBehavior +
                ", mGatewayProvisioningBehavior=" + mGatewayProvisioningBehavior +
                ", mGatewayOptions=" + mGatewayOptions +
                ", mAccessoryUpdateBehavior=" + mAccessoryUpdateBehavior +
                ", mPrinterAccessoryComponentBehaviour=" + mPrinterAccessoryComponentBehavior +
                ", mTippingAccessoryComponentBehaviour=" + mTippingAccessoryComponentBehavior +
                ", mPaymentDetailsScheme=" + mPaymentDetailsScheme +
                ", mDccBehaviour=" + mDccBehaviour +
                ", delayShort=" + mDelayShort +
                ", delayLong=" + mDelayLong +
                ", mUpdateRequirementComponents=" + mUpdateRequirementComponents +
                '}';
    }
}
