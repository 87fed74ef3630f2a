/*
 * Holds the client-wide settings that the app reads from one JSON object: currency, channel
 * configs, button themes, distance units, driver job rules, meter, panic, receipt and payment
 * options. One shared instance comes from getInstance. Its constructor runs clearObject to set
 * defaults, and fromJSONObject then overlays the JSON onto those values. Most keys keep the
 * earlier value when they are missing, so a later parse merges into the current state; a few
 * fields are reset on every parse. Getters return the stored fields, and a handful derive values
 * such as distance conversion, the rounding strategy and prepaid flags.
 */
package com.belroNex.API.Entities;

import android.graphics.Color;

import com.belroNex.API.Entities.enums.BookingsVisibility;
import com.belroNex.API.Entities.enums.BypassRules;
import com.belroNex.API.Entities.enums.EventHooks;
import com.belroNex.API.Entities.enums.MeterFallback;
import com.belroNex.API.Entities.enums.PanicAction;
import com.belroNex.API.Entities.enums.PhoneNumberDisplay;
import com.belroNex.API.Entities.enums.ReceiptDriver;
import com.belroNex.API.Entities.enums.RoundingType;
import com.belroNex.API.Entities.enums.SilentPanic;
import com.belroNex.API.Entities.enums.ZoneQueueRef;
import com.belroNex.API.Entities.settings.AdminSetting;
import com.belroNex.API.Entities.settings.optional.OptionalFeature;
import org.apache.commons.lang3.StringEscapeUtils;
import com.belroNex.Util.pricing.CeilPriceRounding;
import com.belroNex.Util.pricing.IPriceRounding;
import com.belroNex.Util.pricing.RoundPriceRounding;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity to hold data about various limits & configuration
 */
public class ClientConfig extends Entity {
    /**
     * The one shared instance. getInstance creates it lazily and clearInstance drops it. It is
     * public, so code can also read or replace it directly.
     */
    public static ClientConfig mInstance;
    private BookingConfig mBooking;
    private Card mCard;
    private PubnubConfig mPubnub;
    private ClientPubnub mClientPubnub;
    private String mCurrency;
    private String mCurrencySymbol;
    /**
     * Message template strings from "message_templates". The list object is created once and
     * emptied at the start of every parse, so templates never carry over between parses.
     */
    private ArrayList<String> mMessages = new ArrayList<String>();
    private String mInfo;
    /**
     * Button themes keyed by the names in "button_themes". Unlike the message list, it is cleared
     * only when that key is present, so a parse without it keeps the earlier themes.
     */
    private Hashtable<String, Theme> mThemes = new Hashtable<String, Theme>();
    private String mDistanceUnits = "KM";
    /**
     * Factor that turns meters into the configured distance unit. Only fromJSONObject sets it,
     * from mDistanceUnits, so it stays 0.0 until the first parse; clearObject leaves it unchanged.
     */
    private double mUnit;
    private int mDefaultBrightness = 100;
    private boolean mDownloadMapWiFiOnly = false;
    private int mDownloadMapTimeout = 60;
    private boolean mEnableTickets = false;
    private boolean mEnableClearZones = false;
    private boolean mControlZones = false;
    private boolean mETAEnabled = false;
    private int mETAFlash;
    private int mETABeeps;
    private boolean mAsapTimes;
    private boolean mJobOfferDeclineDisabled;
    private int mSyncZoneActivity;
    private int mSyncBids;
    private int mJobNoshowDisabled;
    private boolean mJobBidsDisabled;
    private boolean mJobZonesDisabled;
    private boolean mJobBookingsDisabled;
    private boolean mJobMessagesDisabled;
    private boolean mJobLongBreakDisabled;
    private boolean mJobShortBreakDisabled;
    private int mJobReturnJobTime;
    private boolean mLongBreakDisabled;
    private boolean mShortBreakDisabled;
    private boolean mDisableRoute;
    private boolean mBidingStyle;
    private boolean mZoneChangeDisabled;
    private int mMessageAlertPOBTimes;
    private boolean mEnabledSTCBiding;
    private int mBidsReturnHomeTimer;
    private int mDetailsReturnActiveTimer;
    private int mBidsReturnActiveTimer;
    private int mAutoPOB;
    private boolean mAutoArriveTimestamp;
    private boolean mEnabledBidsMVP;
    private MeterFallback mMeterFallback;
    /**
     * Lower-cased lines of "meter_device_filter". It is null after clearObject and is replaced
     * only when that key holds a non-empty string.
     */
    private List<String> mMeterFilter;
    private boolean mMeterDisconnectEnabled;
    private boolean mMeterSealing;
    private double mMeterUnit;
    private int mPOBWaitDistanceFrom;
    private int mPOBWaitDistanceTo;
    private boolean mStreetJobsEnabled;
    private boolean mSharedStreetJobsEnabled;
    private String mSurchargeType;
    private boolean mMJMEnabled;
    private int mInactivityAction;
    private int mInactivityTimer;
    private boolean mShowBand;
    private EventHooks mEnableHooks;
    private boolean mEnableGPSDebug;
    private boolean mEnableGPSRouteRecalculate;
    private SilentPanic mSilentPanic;
    private PanicAction mPanicAction;
    private int mPanicColour;
    private String mPanicLabel;
    private double mExtraIncrement;
    private String mClientLogo;
    private String mClientName;
    private String mCompanyName;
    private String mClientAddress;
    private String mClientPhone;
    private String mReceiptHeader;
    private String mReceiptFooter;
    private ReceiptDriver mReceiptDriver;
    private boolean mAutoReceipt;
    private boolean mPrinter;
    private boolean mShowHistoryExtra;
    private Report[] mReports;
    private String mDateFormat;
    private String mShortDateFormat;
    private String mTimeFormat;
    /**
     * Replaced by a new object on each parse (OptionalFeature.setup) and in clearObject, so a
     * reference a caller kept earlier stops reflecting the config after either call.
     */
    private OptionalFeature optionalFeature = new OptionalFeature();
    /**
     * Built by the field initializer, which runs before the constructor body, so it already exists
     * when the constructor calls clearObject to set its driver-nearby radius; the same object is
     * kept across parses.
     */
    private AdminSetting settings = new AdminSetting();
    private boolean mHideHomeQueue;
    private boolean mHideDesignatedBookingsDestination;
    private Account mCardOneAccount = null;
    /**
     * clearObject does not set it, so it is null until the first fromJSONObject. Every parse
     * assigns it, falling back to BookingsVisibility.getDefault when "booking_screen" is missing.
     */
    private EnumSet<BookingsVisibility> mBookingsScreen;
    private boolean mCaptureOdometer;
    private boolean mForcePaymentSelector;
    private RoundingType mRoundingType;
    private ZoneQueueRef mZoneQueueRef;
    private boolean mStreetJobDisabledOnPenalty;
    private boolean mIncludeWaitChargeInTotal;
    private BypassRules mMeterBypassRules;
    private double mApplicationFeeFixed;
    private double mApplicationFeePercent;
    private double mStreetJobFixedFare;
    /**
     * Reset to null on every parse and set only when "language" is present, so a config without
     * that key clears any earlier locale.
     */
    private String mLocale = null;
    private boolean mAllowSendNowDesignatedBooking;
    private PhoneNumberDisplay mPhoneNumberDisplay;
    private EmitterConfig mEmitter;
    private PubsubChannels mPubsubChannels;
    private int mDestinationRequestAllowance;
    private int mDestinationRequestAllocations;
    private boolean mFocusSuppress;
    private double mZoneGpsAccuracy;


    /**
     * Private, so instances come only from getInstance. clearObject fills in the defaults the
     * getters return before any JSON is parsed.
     */
    private ClientConfig() {
        clearObject();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards until
     * clearInstance runs. The null check and the assignment are not synchronized.
     */
    public static ClientConfig getInstance() {
        if (mInstance == null) {
            mInstance = new ClientConfig();
        }

        return mInstance;
    }

    /**
     * The next getInstance builds a fresh instance with clearObject defaults; references obtained
     * earlier still point to the old object and its values.
     */
    public static void clearInstance() {
        mInstance = null;
    }

    /**
     * Overlays the JSON onto the current fields, key by key. A missing key usually keeps the
     * earlier value. Currency, currency symbol, info, locale, ETA flash and beeps, sync zone
     * activity, sync bids, the driver-nearby radius and the bookings screen are reset instead, and
     * mCard is always replaced. A boolean key is true only for the text "1" or a case-insensitive
     * "true". An exception thrown partway leaves the fields before it updated and the ones after
     * it untouched.
     */
    @Override
    public void fromJSONObject(JSONObject source) throws JSONException {
        super.fromJSONObject(source);

        // Presence is decided by has(), so a key holding an empty string gives "" rather than
        // null. A missing key gives null, which the next two checks skip.
        mCurrency = source.has("currency") ? source.optString("currency") : null;
        mCurrencySymbol = source.has("currency_symbol") ? source.optString("currency_symbol") : null;

        // unescapeJava turns escape sequences written as text, such as a backslash, a u and four
        // hex digits, into the characters they encode; plain text passes through unchanged.
        if (mCurrency != null) {
            mCurrency = StringEscapeUtils.unescapeJava(mCurrency);
        }
        if (mCurrencySymbol != null) {
            mCurrencySymbol = StringEscapeUtils.unescapeJava(mCurrencySymbol);
        }

        // Replaced only when "booking" is present; otherwise the BookingConfig from clearObject or
        // from an earlier parse stays.
        if (source.has("booking")) {
            mBooking = new BookingConfig();
            mBooking.fromJSONObject(source.getJSONObject("booking"));
        }
        // A new Card is made on every parse, even without a "card" key, so card details from an
        // earlier parse are dropped whenever the key is missing.
        mCard = new Card();
        if (source.has("card")) {
            mCard.fromJSONObject(source.getJSONObject("card"));
        }
        // The same "pubnub" object is read twice, into PubnubConfig and ClientPubnub. This must
        // stay before "pubnub" is removed from source further down.
        if (source.has("pubnub")) {
            mPubnub = new PubnubConfig();
            mPubnub.fromJSONObject(source.getJSONObject("pubnub"));
            mClientPubnub = new ClientPubnub();
            mClientPubnub.fromJSONObject(source.getJSONObject("pubnub"));
        }

        if (source.has("emitter")) {
            mEmitter = new EmitterConfig();
            mEmitter.fromJSONObject(source.getJSONObject("emitter"));
        }

        if (source.has("pubsub_channels")) {
            mPubsubChannels = new PubsubChannels();
            mPubsubChannels.fromJSONObject(source.getJSONObject("pubsub_channels"));
        }

        // Cleared unconditionally, so a config without "message_templates" leaves the list empty.
        mMessages.clear();
        if (source.has("message_templates")) {
            JSONArray messages = source.getJSONArray("message_templates");
            for (int i = 0; i < messages.length(); ++i) {
                mMessages.add(messages.optString(i));
            }
        }
        mInfo = source.has("info") ? source.optString("info") : null;

        if (source.has("button_themes")) {
            // Cleared only inside this branch. getJSONObject throws JSONException when a theme
            // value is not an object, and the themes put before it stay in the table.
            mThemes.clear();
            JSONObject themes = source.getJSONObject("button_themes");
            Iterator<String> ki = themes.keys();
            if (ki != null) {
                while (ki.hasNext()) {
                    String key = ki.next();
                    Theme theme = new Theme();
                    theme.fromJSONObject(themes.getJSONObject(key));
                    mThemes.put(key, theme);
                }
            }
        }
        // The unit text keeps its earlier value when absent. "KM" in any letter case selects
        // 0.001, so 1500 m becomes 1.5. Any other text, including "km " with a space or an empty
        // string, selects 0.000621371192, so 1500 m becomes about 0.932.
        mDistanceUnits = source.has("distance_units") ? source.optString("distance_units") : mDistanceUnits;
        mUnit = mDistanceUnits.compareToIgnoreCase("KM") == 0 ? 0.001 : 0.000621371192;
        // A missing key passes null to settings and clears an earlier radius. A present value is
        // read as a double and narrowed to float, and non-numeric text becomes NaN through
        // optDouble.
        Float dnRadius = source.has("driver_nearby") ? (Float) (float) source.optDouble("driver_nearby") : null;
        settings.setDriverNearbyRadius(dnRadius);
        // optInt also reads numeric strings, so "80" gives 80, and it gives 0 for text it cannot
        // parse.
        mDefaultBrightness = source.has("default_brightness") ? source.optInt("default_brightness") : mDefaultBrightness;
        // The boolean rule in practice: "1", "TRUE" and a JSON true (which optString reads as
        // "true") give true, while "0", "false" and "yes" give false.
        mDownloadMapWiFiOnly = source.has("map_wifi_only") ? source.optString("map_wifi_only").equals("1") || source.optString("map_wifi_only").compareToIgnoreCase("true") == 0 : mDownloadMapWiFiOnly;
        mDownloadMapTimeout = source.has("map_timeout") ? source.optInt("map_timeout") : mDownloadMapTimeout;
        mEnableTickets = source.has("enable_tickets") ? source.optString("enable_tickets").equals("1") || source.optString("enable_tickets").compareToIgnoreCase("true") == 0 : mEnableTickets;
        mEnableClearZones = source.has("enable_clear_zones") ? source.optString("enable_clear_zones").equals("1") || source.optString("enable_clear_zones").compareToIgnoreCase("true") == 0 : mEnableClearZones;
        mETAEnabled = source.has("eta_enabled") ? source.optString("eta_enabled").equals("1") || source.optString("eta_enabled").compareToIgnoreCase("true") == 0 : mETAEnabled;
        // Unlike most keys, these two and the sync counts below drop to 0 when absent instead of
        // keeping the earlier value.
        mETAFlash = source.has("eta_flash") ? source.optInt("eta_flash") : 0;
        mETABeeps = source.has("eta_beeps") ? source.optInt("eta_beeps") : 0;
        // The test is negated here: "1" or "true" stores false, and any other value stores true.
        mAsapTimes = source.has("asap_times") ? !(source.optString("asap_times").equals("1") || source.optString("asap_times").compareToIgnoreCase("true") == 0) : mAsapTimes;
        mJobOfferDeclineDisabled = source.has("job_decline_disabled") ? source.optString("job_decline_disabled").equals("1") || source.optString("job_decline_disabled").compareToIgnoreCase("true") == 0 : mJobOfferDeclineDisabled;
        mControlZones = source.has("control_zones") ? source.optString("control_zones").equals("1") || source.optString("control_zones").compareToIgnoreCase("true") == 0 : mControlZones;
        mSyncZoneActivity = source.has("sync_zone_activity") ? source.optInt("sync_zone_activity") : 0;
        mSyncBids = source.has("sync_bids") ? source.optInt("sync_bids") : 0;
        mJobNoshowDisabled = source.has("job_noshow_disabled") ? source.optInt("job_noshow_disabled") : mJobNoshowDisabled;
        mJobBidsDisabled = source.has("job_bids_disabled") ? source.optString("job_bids_disabled").equals("1") || source.optString("job_bids_disabled").compareToIgnoreCase("true") == 0 : mJobBidsDisabled;
        mJobZonesDisabled = source.has("job_zones_disabled") ? source.optString("job_zones_disabled").equals("1") || source.optString("job_zones_disabled").compareToIgnoreCase("true") == 0 : mJobZonesDisabled;
        mJobBookingsDisabled = source.has("job_bookings_disabled") ? source.optString("job_bookings_disabled").equals("1") || source.optString("job_bookings_disabled").compareToIgnoreCase("true") == 0 : mJobBookingsDisabled;
        mJobMessagesDisabled = source.has("job_messages_disabled") ? source.optString("job_messages_disabled").equals("1") || source.optString("job_messages_disabled").compareToIgnoreCase("true") == 0 : mJobMessagesDisabled;
        mJobLongBreakDisabled = source.has("job_longbreak_disabled") ? source.optString("job_longbreak_disabled").equals("1") || source.optString("job_longbreak_disabled").compareToIgnoreCase("true") == 0 : mJobLongBreakDisabled;
        mJobShortBreakDisabled = source.has("job_shortbreak_disabled") ? source.optString("job_shortbreak_disabled").equals("1") || source.optString("job_shortbreak_disabled").compareToIgnoreCase("true") == 0 : mJobShortBreakDisabled;
        mLongBreakDisabled = source.has("longbreak_disabled") ? source.optString("longbreak_disabled").equals("1") || source.optString("longbreak_disabled").compareToIgnoreCase("true") == 0 : mLongBreakDisabled;
        mShortBreakDisabled = source.has("shortbreak_disabled") ? source.optString("shortbreak_disabled").equals("1") || source.optString("shortbreak_disabled").compareToIgnoreCase("true") == 0 : mShortBreakDisabled;
        mJobReturnJobTime = source.has("driver_rule_time_cancel") ? source.optInt("driver_rule_time_cancel") : mJobReturnJobTime;
        mDisableRoute = source.has("disable_route") ? source.optString("disable_route").equals("1") || source.optString("disable_route").compareToIgnoreCase("true") == 0 : mDisableRoute;
        mBidingStyle = source.has("biding_style") ? source.optString("biding_style").equals("1") || source.optString("biding_style").compareToIgnoreCase("true") == 0 : mBidingStyle;
        mZoneChangeDisabled = source.has("zonechange_alert_disabled") ? source.optString("zonechange_alert_disabled").equals("1") || source.optString("zonechange_alert_disabled").compareToIgnoreCase("true") == 0 : mZoneChangeDisabled;
        mMessageAlertPOBTimes = source.has("message_alert_pob_times") ? source.optInt("message_alert_pob_times") : mMessageAlertPOBTimes;
        mEnabledSTCBiding = source.has("stc_biding_enabled") ? source.optString("stc_biding_enabled").equals("1") || source.optString("stc_biding_enabled").compareToIgnoreCase("true") == 0 : mEnabledSTCBiding;
        mBidsReturnHomeTimer = source.has("bids_return_home_timer") ? source.optInt("bids_return_home_timer") : mBidsReturnHomeTimer;
        mDetailsReturnActiveTimer = source.has("details_return_active_timer") ? source.optInt("details_return_active_timer") : mDetailsReturnActiveTimer;
        mBidsReturnActiveTimer = source.has("bids_return_active_timer") ? source.optInt("bids_return_active_timer") : mBidsReturnActiveTimer;
        mEnabledBidsMVP = source.has("bids_mvp") ? source.optString("bids_mvp").equals("1") || source.optString("bids_mvp").compareToIgnoreCase("true") == 0 : mEnabledBidsMVP;
        mAutoPOB = source.has("auto_pob") ? source.optInt("auto_pob") : mAutoPOB;
        mAutoArriveTimestamp = source.has("autoarrive_timestamp") ? source.optString("autoarrive_timestamp").equals("1") || source.optString("autoarrive_timestamp").compareToIgnoreCase("true") == 0 : mAutoArriveTimestamp;
        // Enum-valued keys arrive as integers. optInt yields 0 for non-numeric text, and that 0 is
        // passed to getFromOrdinal like any other number.
        mMeterFallback = source.has("meter_fallback") ? MeterFallback.getFromOrdinal(source.optInt("meter_fallback")) : mMeterFallback;

        // Newline-separated device names become lower-cased entries, so "ABC\nDef" gives ["abc",
        // "def"]. String.split drops trailing empty pieces, and an empty or missing value keeps
        // the earlier list.
        String fl = source.has("meter_device_filter") ? source.optString("meter_device_filter") : null;
        if (fl != null && fl.length() > 0) {
            String[] filter = fl.split("\n");
            mMeterFilter = new ArrayList<String>();
            for (String m : filter) {
                mMeterFilter.add(m.toLowerCase());
            }
        }

        mMeterDisconnectEnabled = source.has("meter_disconnect_enabled") ? source.optString("meter_disconnect_enabled").equals("1") || source.optString("meter_disconnect_enabled").compareToIgnoreCase("true") == 0 : mMeterDisconnectEnabled;
        mMeterSealing = source.has("meter_seal") ? source.optString("meter_seal").equals("1") || source.optString("meter_seal").compareToIgnoreCase("true") == 0 : mMeterSealing;
        // optDouble yields NaN for non-numeric text, and that NaN is stored as the meter unit.
        mMeterUnit = source.has("hardware_meter_unit") ? source.optDouble("hardware_meter_unit") : mMeterUnit;
        mPOBWaitDistanceFrom = source.has("wait_pob_from") ? source.optInt("wait_pob_from") : mPOBWaitDistanceFrom;
        mPOBWaitDistanceTo = source.has("wait_pob_to") ? source.optInt("wait_pob_to") : mPOBWaitDistanceTo;
        mStreetJobsEnabled = source.has("streetjob_enabled") ? source.optString("streetjob_enabled").equals("1") || source.optString("streetjob_enabled").compareToIgnoreCase("true") == 0 : mStreetJobsEnabled;
        mSharedStreetJobsEnabled = source.has("streetjob_shared_enabled") ? source.optString("streetjob_shared_enabled").equals("1") || source.optString("streetjob_shared_enabled").compareToIgnoreCase("true") == 0 : mSharedStreetJobsEnabled;
        mSurchargeType = source.has("service_chargeable_items") ? source.optString("service_chargeable_items") : mSurchargeType;

        mInactivityAction = source.has("inactivity_action") ? source.optInt("inactivity_action") : mInactivityAction;
        mInactivityTimer = source.has("inactivity_timer") ? source.optInt("inactivity_timer") : mInactivityTimer;

        mEnableHooks = source.has("dapp_enable_hooks") ?  EventHooks.getFromOrdinal(source.optInt("dapp_enable_hooks")) : mEnableHooks;
        mEnableGPSDebug = source.has("dapp_enable_gps_debug") ? source.optString("dapp_enable_gps_debug").equals("1") || source.optString("dapp_enable_gps_debug").compareToIgnoreCase("true") == 0 : mEnableGPSDebug;
        mEnableGPSRouteRecalculate = source.has("dapp_enable_gps_route_recalculate") ? source.optString("dapp_enable_gps_route_recalculate").equals("1") || source.optString("dapp_enable_gps_route_recalculate").compareToIgnoreCase("true") == 0 : mEnableGPSRouteRecalculate;

        mSilentPanic = source.has("silent_panic") ? SilentPanic.getFromOrdinal(source.optInt("silent_panic")) : mSilentPanic;
        // Color.parseColor throws IllegalArgumentException for text it cannot parse. That is not a
        // JSONException, so it leaves this method with the fields above already updated and the
        // ones below unchanged.
        mPanicColour = source.has("panic_colour") ? Color.parseColor(source.optString("panic_colour")) : mPanicColour;
        mPanicLabel = source.has("panic_label") ? source.optString("panic_label") : mPanicLabel;
        // This enum is converted with PanicAction.valueOf(int) rather than getFromOrdinal.
        mPanicAction = source.has("panic_action") ? PanicAction.valueOf(source.optInt("panic_action")) : mPanicAction;

        mExtraIncrement = source.has("extra_increment") ? source.optDouble("extra_increment") : mExtraIncrement;

        // Text fields keep their earlier value when the key is absent; a present key overwrites
        // the value even when it is empty.
        mClientLogo = source.has("client_logo") ? source.optString("client_logo") : mClientLogo;
        mClientName = source.has("client_name") ? source.optString("client_name") : mClientName;
        mCompanyName = source.has("company_name") ? source.optString("company_name") : mCompanyName;
        mClientAddress = source.has("client_address") ? source.optString("client_address") : mClientAddress;
        mClientPhone = source.has("client_phone") ? source.optString("client_phone") : mClientPhone;
        mReceiptFooter = source.has("receipt_footer") ? source.optString("receipt_footer") : mReceiptFooter;
        mReceiptHeader = source.has("receipt_header") ? source.optString("receipt_header") : mReceiptHeader;
        mReceiptDriver = source.has("receipt_driver") ? ReceiptDriver.getFromOrdinal(source.optInt("receipt_driver")) : mReceiptDriver;
        mAutoReceipt = source.has("auto_receipt") ? source.optString("auto_receipt").equals("1") || source.optString("auto_receipt").compareToIgnoreCase("true") == 0 : mAutoReceipt;
        mPrinter = source.has("menu_printer") ? source.optString("menu_printer").equals("1") || source.optString("menu_printer").compareToIgnoreCase("true") == 0 : mPrinter;

        mShowHistoryExtra = source.has("show_history_extra") ? source.optString("show_history_extra").equals("1") || source.optString("show_history_extra").compareToIgnoreCase("true") == 0 : mShowHistoryExtra;
        mDateFormat = source.has("date_format") ? source.optString("date_format") : mDateFormat;
        mShortDateFormat = source.has("short_date_format") ? source.optString("short_date_format") : mShortDateFormat;
        mTimeFormat = source.has("time_format") ? source.optString("time_format") : mTimeFormat;

        // Only a present account replaces the earlier one. A parse without the key keeps an
        // existing account, so isCardOneEnabled stays true until clearObject runs.
        if (source.has("payments_cardone_account")) {
            mCardOneAccount = new Account();
            mCardOneAccount.fromJSONObject(source.getJSONObject("payments_cardone_account"));
        }

        mHideDesignatedBookingsDestination = source.has("hide_designated_bookings_destination") ? source.optString("hide_designated_bookings_destination").equals("1") || source.optString("hide_designated_bookings_destination").compareToIgnoreCase("true") == 0 : mHideDesignatedBookingsDestination;
        mHideHomeQueue = source.has("hide_home_queue") ? source.optString("hide_home_queue").equals("1") || source.optString("hide_home_queue").compareToIgnoreCase("true") == 0 : mHideHomeQueue;

        // getLong throws JSONException when the value is not a number, which ends the parse at
        // this point.
        mBookingsScreen = source.has("booking_screen") ? BookingsVisibility.fromLong(source.getLong("booking_screen")) : BookingsVisibility.getDefault();

        // Replaced only when "reports" is present. Each element must be a JSON object, or
        // getJSONObject throws partway through filling the array.
        JSONArray reports = source.has("reports") ? source.getJSONArray("reports") : null;
        if (reports != null) {
            mReports = new Report[reports.length()];
            for (int i = 0; i < reports.length(); ++i) {
                Report report = new Report();
                report.fromJSONObject(reports.getJSONObject(i));
                mReports[i] = report;
            }
        }

        // These removals change the caller's JSON object. They come after Card and the pubnub
        // configs were built from it and before OptionalFeature.setup and the crash-report copy,
        // so both of those see source without these two keys.
        if (source.has("card"))
            source.remove("card");
        if (source.has("pubnub"))
            source.remove("pubnub");

        // Builds a new OptionalFeature from the remaining keys, replacing the one from clearObject
        // or an earlier parse.
        optionalFeature = OptionalFeature.setup(source);

        mCaptureOdometer = source.has("capture_odometer") ? source.optString("capture_odometer").equals("1") || source.optString("capture_odometer").compareToIgnoreCase("true") == 0 : mCaptureOdometer;
        mForcePaymentSelector = source.has("force_payment_selection") ? source.optString("force_payment_selection").equals("1") || source.optString("force_payment_selection").compareToIgnoreCase("true") == 0 : mForcePaymentSelector;

        mRoundingType = source.has("rounding_type") ? RoundingType.getFromOrdinal(source.optInt("rounding_type")) : mRoundingType;
        mZoneQueueRef = source.has("zone_queue_ref") ? ZoneQueueRef.getFromOrdinal(source.optInt("zone_queue_ref")) : mZoneQueueRef;

        mStreetJobDisabledOnPenalty = source.has("streetjob_on_penalty_disabled") ? source.optString("streetjob_on_penalty_disabled").equals("1") || source.optString("streetjob_on_penalty_disabled").compareToIgnoreCase("true") == 0 : mStreetJobDisabledOnPenalty;
        mIncludeWaitChargeInTotal = source.has("include_wait_charge_in_total") ? source.optString("include_wait_charge_in_total").equals("1") || source.optString("include_wait_charge_in_total").compareToIgnoreCase("true") == 0 : mIncludeWaitChargeInTotal;

        mMeterBypassRules = source.has("meter_bypass_rules") ? BypassRules.getFromOrdinal(source.optInt("meter_bypass_rules")) : mMeterBypassRules;

        mApplicationFeePercent = source.has("application_fee_percent") ? source.optDouble("application_fee_percent") : mApplicationFeePercent;
        mApplicationFeeFixed = source.has("application_fee_fixed") ? source.optDouble("application_fee_fixed") : mApplicationFeeFixed;
        mStreetJobFixedFare = source.has("streetjob_fixed_fare") ? source.optDouble("streetjob_fixed_fare") : mStreetJobFixedFare;
        mPhoneNumberDisplay = source.has("dapp_phone_number") ? PhoneNumberDisplay.getFromOrdinal(source.optInt("dapp_phone_number")) : mPhoneNumberDisplay;
        // Cleared first, so a config without "language" does not inherit the locale of an earlier
        // parse.
        mLocale = null;
        if (source.has("language"))
            mLocale = source.optString("language");

        mAllowSendNowDesignatedBooking = source.has("allow_sendnow_designated") ? source.optString("allow_sendnow_designated").equals("1") || source.optString("allow_sendnow_designated").compareToIgnoreCase("true") == 0 : mAllowSendNowDesignatedBooking;
        mMJMEnabled = source.has("payments_mjm_enabled") ? source.optString("payments_mjm_enabled").equals("1") || source.optString("payments_mjm_enabled").compareToIgnoreCase("true") == 0 : mMJMEnabled;
        mDestinationRequestAllowance = source.has("destination_request_allowance") ? source.optInt("destination_request_allowance") : mDestinationRequestAllowance;
        mDestinationRequestAllocations = source.has("destination_request_allocations") ? source.optInt("destination_request_allocations") : mDestinationRequestAllocations;
        mFocusSuppress = source.has("suppress_focus") ? (source.optString("suppress_focus").equals("1") || source.optString("suppress_focus").compareToIgnoreCase("true") == 0) : mFocusSuppress;
        mZoneGpsAccuracy = source.has("zone_gps_accuracy") ? source.optDouble("zone_gps_accuracy") : mZoneGpsAccuracy;

        // Attaches the remaining JSON, as text under the key "ClientConfig", to the crash reports
        // ACRA sends later; each parse overwrites the earlier copy.
        ACRA.getErrorReporter().putCustomData("ClientConfig", source.toString());
    }

    /**
     * Resets fields to the defaults the getters report before any parse, and the constructor calls
     * it. Some fields are not assigned here and keep whatever they held, including mThemes, mUnit,
     * mEmitter, mSyncBids, mBookingsScreen, mLocale, mShowHistoryExtra,
     * mStreetJobDisabledOnPenalty, mIncludeWaitChargeInTotal and mAllowSendNowDesignatedBooking.
     */
    @Override
    protected void clearObject() {
        super.clearObject();

        mBooking = new BookingConfig();
        mCard = new Card();
        mPubnub = new PubnubConfig();
        // mPubnub gets an empty PubnubConfig while this becomes null, so after a reset getPubnub
        // is non-null but getClientPubnub is null until a "pubnub" key is parsed.
        mClientPubnub = null;

        mCurrency = null;
        mCurrencySymbol = null;
        // Empties the existing list instead of making a new one, so a list obtained earlier from
        // getMessages sees the change.
        mMessages.clear();
        mInfo = null;
        // Resets the unit text to "KM" but not the mUnit factor, which still holds the value from
        // the last parse.
        mDistanceUnits = "KM";
        settings.setDriverNearbyRadius(null);
        mDefaultBrightness = 100;
        mDownloadMapWiFiOnly = false;
        mDownloadMapTimeout = 60;
        mEnableTickets = false;
        mEnableClearZones = false;
        mETAEnabled = false;
        mETAFlash = 0;
        mETABeeps = 0;
        mAsapTimes = false;
        mJobOfferDeclineDisabled = false;
        mControlZones = false;
        mSyncZoneActivity = 0;
        mJobNoshowDisabled = 0;
        mJobBidsDisabled = false;
        mJobZonesDisabled = false;
        mJobBookingsDisabled = false;
        mJobMessagesDisabled = false;
        mJobLongBreakDisabled = false;
        mJobShortBreakDisabled = false;
        mJobReturnJobTime = 0;
        mLongBreakDisabled = false;
        mShortBreakDisabled = false;
        mDisableRoute = false;
        mBidingStyle = false;
        mZoneChangeDisabled = false;
        mMessageAlertPOBTimes = 0;
        mEnabledSTCBiding = false;
        mBidsReturnHomeTimer = 0;
        // The details timer defaults to 15, while the two bid return timers reset to 0.
        mDetailsReturnActiveTimer = 15;
        mBidsReturnActiveTimer = 0;
        mAutoPOB = 0;
        mEnabledBidsMVP = false;
        mMeterFallback = MeterFallback.Required;
        mMeterFilter = null;
        mMeterDisconnectEnabled = false;
        mMeterSealing = false;
        mMeterUnit = 1.0;
        mPOBWaitDistanceFrom = 0;
        mPOBWaitDistanceTo = 0;

        mStreetJobsEnabled = false;
        mSharedStreetJobsEnabled = false;
        mSurchargeType = null;

        mInactivityAction = 0;
        mInactivityTimer = 0;

        mShowBand = false;
        mEnableHooks = EventHooks.Disabled;
        mEnableGPSDebug = false;
        mEnableGPSRouteRecalculate = false;
        mSilentPanic = SilentPanic.Disabled;
        mExtraIncrement = 0.5;

        mClientLogo = null;
        mClientName = null;
        mCompanyName = null;
        mClientAddress = null;
        mClientPhone = null;
        mReceiptFooter = null;
        mReceiptHeader = null;
        mReceiptDriver = ReceiptDriver.PSV;
        mPrinter = false;
        mReports = null;
        mDateFormat = "m/d";
        mShortDateFormat = "m/d";
        mTimeFormat = "H:i";

        // A fresh object, so an OptionalFeature reference taken before the reset no longer
        // reflects this config.
        optionalFeature = new OptionalFeature();

        mHideHomeQueue = false;
        mHideDesignatedBookingsDestination = false;
        mCardOneAccount = null;

        mPanicColour = 0;
        mPanicLabel = null;

        mPanicAction = PanicAction.ThreeTimesTap;

        mCaptureOdometer = false;
        mForcePaymentSelector = false;

        // getRounding maps this default to CeilPriceRounding.
        mRoundingType = RoundingType.Ceil;
        mZoneQueueRef = ZoneQueueRef.Driver;

        mMeterBypassRules = BypassRules.No;

        mApplicationFeeFixed = 0d;
        mApplicationFeePercent = 0d;
        mStreetJobFixedFare = 0d;

        mAutoArriveTimestamp = false;
        mAutoReceipt = false;
        mPhoneNumberDisplay = PhoneNumberDisplay.CustomerPhoneNumber;
        mMJMEnabled = false;

        mPubsubChannels = null;
        mDestinationRequestAllowance = 0;
        mDestinationRequestAllocations = 0;
        mFocusSuppress = false;
        mZoneGpsAccuracy = 150;
    }

    /**
     * Non-null after clearObject; replaced only when a parse contains "booking".
     */
    public BookingConfig getBooking() {
        return mBooking;
    }

    /**
     * True only when a Card exists and reports a type. Because every parse creates a Card, the
     * type check decides the result.
     */
    public boolean hasCard() {
        return mCard != null && mCard.getType() != null;
    }

    /**
     * Checks the PushedConfig payment device first, then the card of the shared instance from
     * getInstance rather than this object; for the singleton those are the same object.
     */
    public boolean hasAnyCard() {
        return ((PushedConfig.getInstance().getPaymentDevice() != null) || (getInstance().hasCard()));
    }

    /**
     * A new Card object after every parse, so references held from an earlier parse keep the old
     * details.
     */
    public Card getCard() {
        return mCard;
    }

    /**
     * Non-null after clearObject; replaced only when a parse contains "pubnub".
     */
    public PubnubConfig getPubnub() {
        return mPubnub;
    }

    /**
     * The keys and named channels of the "pubnub" object; null when the config has none.
     */
    public ClientPubnub getClientPubnub() {
        return mClientPubnub;
    }

    /**
     * Null when the last parse had no "currency" key; escape sequences have already been
     * unescaped.
     */
    public String getCurrency() {
        return mCurrency;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    /**
     * Returns the internal list itself, so edits made by callers change the config, and the next
     * parse clears them.
     */
    public ArrayList<String> getMessages() {
        return mMessages;
    }

    /**
     * Null when "info" was absent in the last parse.
     */
    public String getInfo() {
        return mInfo;
    }

    /**
     * Returns the live table itself; getTheme below is the lookup that handles null.
     */
    public Hashtable<String, Theme> getThems() {
        return mThemes;
    }

    /**
     * The null check on name is needed because Hashtable throws NullPointerException for a null
     * key. A name that is not in the table also gives null.
     */
    public Theme getTheme(String name) {
        if (mThemes == null || name == null)
            return null;
        if (mThemes.containsKey(name)) {
            return mThemes.get(name);
        }
        return null;
    }

    public String getDistanceUnits() {
        return mDistanceUnits;
    }

    /**
     * Multiplies meters by mUnit, so with "KM" 2500 m gives 2.5. Before the first parse mUnit is
     * 0.0 and every result is 0.
     */
    public double getDistanceUnit(double meters){
        return meters * mUnit;
    }

    /**
     * Inverse of getDistanceUnit: with "KM", 3 units give 3 / 0.001 = 3000 m. Before the first
     * parse mUnit is 0.0, so the division gives Infinity, or NaN for 0 units.
     */
    public double getDistanceMeters(double units){
        return units / mUnit;
    }

    public int getDefaultBrightness(){
        return mDefaultBrightness;
    }

    public boolean getDownloadMapWiFiOnly() {
        return mDownloadMapWiFiOnly;
    }

    public int getDownloadMapTimeout() {
        return mDownloadMapTimeout;
    }

    public boolean getEnableTickets() {
        return mEnableTickets;
    }

    public boolean getEnableClearZones() {
        return mEnableClearZones;
    }

    public boolean getETAEnabled() { return mETAEnabled; }

    public int getETAFlash() { return mETAFlash; }

    public int getETABeeps() { return mETABeeps; }

    /**
     * Holds the negated "asap_times" flag set in fromJSONObject.
     */
    public boolean getAsapTimes() { return mAsapTimes; }

    public boolean getJobOfferDeclineDisabled() { return mJobOfferDeclineDisabled; }

    public boolean getControlZones() { return mControlZones; }

    public int getSyncZoneActivity() { return mSyncZoneActivity; }

    /**
     * clearObject does not reset it, but every parse sets it, to 0 when "sync_bids" is missing.
     */
    public int getSyncBids() { return mSyncBids; }

    public int getJobNoshowDisabled() { return mJobNoshowDisabled; }

    public boolean getJobBidsDisabled() { return mJobBidsDisabled; }

    public boolean getJobZonesDisabled() { return mJobZonesDisabled; }

    public boolean getJobBookingsDisabled() { return mJobBookingsDisabled; }

    public boolean getJobMessagesDisabled() { return mJobMessagesDisabled; }

    public boolean getJobLongBreakDisabled() { return mJobLongBreakDisabled; }

    public boolean getJobShortBreakDisabled() { return mJobShortBreakDisabled; }

    public int getJobReturnJobTime() { return mJobReturnJobTime; }

    public boolean getLongBreakDisabled() { return mLongBreakDisabled; }

    public boolean getShortBreakDisabled() { return mShortBreakDisabled; }

    public boolean getDisableRoute() { return mDisableRoute; }

    public boolean getBidingStyle() { return mBidingStyle; }

    public boolean getZoneChangeDisabled() { return mZoneChangeDisabled; }

    public int getMessageAlertPOBTimes() { return mMessageAlertPOBTimes; }

    public boolean getEnabledSTCBiding() { return mEnabledSTCBiding; }

    public int getBidsReturnHomeTimer() { return mBidsReturnHomeTimer; }

    public int getDetailsReturnActiveTimer() { return mDetailsReturnActiveTimer; }

    public int getBidsReturnActiveTimer() { return mBidsReturnActiveTimer; }

    public int getAutoPOB() { return mAutoPOB; }

    public boolean getEnabledBidsMVP() { return mEnabledBidsMVP; }

    public MeterFallback getMeterFallback() { return mMeterFallback; }

    /**
     * Null unless a non-empty "meter_device_filter" was parsed. Entries are lower case, so compare
     * against lower-cased names.
     */
    public List<String> getMeterFilter() { return mMeterFilter; }

    public boolean getMeterDisconnectEnabled() { return mMeterDisconnectEnabled; }

    public boolean getMeterSealing() { return mMeterSealing; }

    public double getMeterUnit() { return mMeterUnit; }

    public int getPOBWaitDistanceFrom() { return mPOBWaitDistanceFrom; }

    public int getPOBWaitDistanceTo() { return mPOBWaitDistanceTo; }

    public boolean getStreetJobsEnabled() { return mStreetJobsEnabled; }

    public boolean getSharedStreetJobsEnabled() { return mSharedStreetJobsEnabled; }

    public String getSurchargeType() { return mSurchargeType; }

    public int getInactivityAction() { return mInactivityAction; }

    public int getInactivityTimer() { return mInactivityTimer; }

    public boolean getShowBand() { return mShowBand; }

    public EventHooks getEnableHooks() { return mEnableHooks; }

    /**
     * True for every value other than Disabled, which is also the clearObject default.
     */
    public boolean isEventHooksEnabled() { return (mEnableHooks != EventHooks.Disabled); }

    public boolean getEnableGPSDebug() { return mEnableGPSDebug; }

    public boolean getEnableGPSRouteRecalculate() { return mEnableGPSRouteRecalculate; }

    public SilentPanic getSilentPanic() { return mSilentPanic; }

    public double getExtraIncrement() { return mExtraIncrement; }

    public String getClientLogo() { return mClientLogo; }

    public String getClientName() { return mClientName; }

    public String getCompanyName() { return mCompanyName; }

    public String getClientAddress() { return mClientAddress; }

    public String getClientPhone() { return mClientPhone; }

    public String getReceiptFooter() { return mReceiptFooter; }

    public String getReceiptHeader() { return mReceiptHeader; }

    public boolean getPrinter() { return mPrinter; }

    /**
     * Null unless "reports" was parsed; otherwise it holds one Report per array element, in array
     * order.
     */
    public Report[] getReports() { return mReports; }

    public String getShortDateFormat() { return mShortDateFormat; }

    public String getDateFormat() { return mDateFormat; }

    public String getTimeFormat() { return mTimeFormat; }

    /**
     * Depends only on whether a "payments_cardone_account" object has been parsed; the account's
     * contents are not checked.
     */
    public boolean isCardOneEnabled() {
        return mCardOneAccount != null;
    }

    /**
     * False only when a CardOne account is set and MJM is off. No account gives true, an account
     * with MJM gives true, and an account without MJM gives false.
     */
    public boolean haveManyPrepaid() {
        return !isCardOneEnabled() || getMJMEnabled();
    }

    /**
     * True when a CardOne account or MJM is configured; false only when both are absent.
     */
    public boolean isPrepaidEnabled() {
        return isCardOneEnabled() || getMJMEnabled();
    }

    public Account getCardOneAccount() {
        return mCardOneAccount;
    }

    public AdminSetting getSettings() {
        return settings;
    }

    public OptionalFeature getOptionalFeature() {
        return optionalFeature;
    }

    public boolean getHideHomeQueue() {
        return mHideHomeQueue;
    }

    public boolean getHideDesignatedBookingsDestination() {
        return mHideDesignatedBookingsDestination;
    }

    public boolean getShowHistoryExtra() {
        return mShowHistoryExtra;
    }

    public String getPanicLabel() {
        return mPanicLabel;
    }

    public PanicAction getPanicAction() {
        return mPanicAction;
    }

    /**
     * The color int returned by Color.parseColor, or 0 after clearObject when no colour has been
     * parsed.
     */
    public int getPanicColour() {
        return mPanicColour;
    }

    /**
     * Null until the first fromJSONObject, since clearObject does not set it.
     */
    public EnumSet<BookingsVisibility> getBookingsScreen() { return mBookingsScreen; }

    public boolean getCaptureOdometer() {
        return mCaptureOdometer;
    }

    public boolean getForcePaymentSelector() {
        return mForcePaymentSelector;
    }

    public RoundingType getRoundingType() {
        return mRoundingType;
    }

    /**
     * Round selects RoundPriceRounding. Ceil and every other value, including null, select
     * CeilPriceRounding. Each call creates a new strategy object.
     */
    public IPriceRounding getRounding() {
        if (getRoundingType() == RoundingType.Round) {
            return new RoundPriceRounding();
        }
        return new CeilPriceRounding();
    }

    public ZoneQueueRef getZoneQueueRef() {
        return mZoneQueueRef;
    }

    public boolean isStreetJobDisabledOnPenalty() {
        return mStreetJobDisabledOnPenalty;
    }

    public boolean shouldIncludeWaitChargeInTotal() {
        return mIncludeWaitChargeInTotal;
    }

    public double getApplicationFeeFixed() {
        return mApplicationFeeFixed;
    }

    public BypassRules getMeterBypassRules() {
        return mMeterBypassRules;
    }

    /**
     * Only the Yes value counts; No and any other value give false.
     */
    public boolean willMeterBypassRules() {
        return mMeterBypassRules == BypassRules.Yes;
    }

    public double getApplicationFeePercent() {
        return mApplicationFeePercent;
    }

    /**
     * Enabled only when the fare is strictly positive. The default 0, negative values and NaN all
     * give false, since NaN > 0 is false.
     */
    public boolean isStreetJobFixedFareEnabled() {
        return mStreetJobFixedFare > 0;
    }

    public double getStreetJobFixedFare() {
        return mStreetJobFixedFare;
    }

    /**
     * Null when the last parse had no "language" key.
     */
    public String getLocale() {
        return mLocale;
    }

    public boolean getAutoArriveTimestamp() { return mAutoArriveTimestamp; }

    public boolean getAutoReceipt() { return mAutoReceipt; }

    public PhoneNumberDisplay getPhoneNumberDisplay() { return mPhoneNumberDisplay; }

    public boolean getAllowSendNowDesignatedBooking() { return mAllowSendNowDesignatedBooking; }

    public boolean getMJMEnabled() { return mMJMEnabled; }

    public ReceiptDriver getReceiptDriver() { return mReceiptDriver; }

    /**
     * Null until a parse contains "emitter". clearObject does not reset it, so an earlier emitter
     * config survives a reset.
     */
    public EmitterConfig getEmitter() { return mEmitter; }

    /**
     * Null after clearObject and until a parse contains "pubsub_channels".
     */
    public PubsubChannels getPubsubChannels() { return mPubsubChannels; }

    public int getDestinationRequestAllowance() { return mDestinationRequestAllowance; }

    public int getDestinationRequestAllocations() { return mDestinationRequestAllocations; }

    /**
     * The only setter in this class. A later parse that contains "destination_request_allocations"
     * overwrites the value set here; a parse without that key keeps it.
     */
    public void setDestinationRequestAllocations(int mDestinationRequestAllocations) {
        this.mDestinationRequestAllocations = mDestinationRequestAllocations;
    }

    public boolean getFocusSuppress() { return mFocusSuppress; }

    public double getZoneGpsAccuracy() { return mZoneGpsAccuracy; }
}
