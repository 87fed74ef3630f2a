/*
 * Holds the driver configuration pushed by the server as one process-wide instance, built lazily
 * by getInstance and reset to defaults by clearObject. fromJSONObject parses the pushed keys: some
 * fall back to the previous value when a key is absent, and others fall back to a fixed default.
 * It also splits "name@TYPE" strings into a device name and a connection type, builds the pim_data
 * object for the PIM manager, and updates ACRA error reporting. initialize must supply the
 * activity, and optionally the Auth, before config runs. config stops and restarts the PIM and the
 * meter through asynchronous account lookups whose results are applied on the UI thread.
 */
package com.belroNex.API.Entities;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.driver.settings.Orientation;
import com.belroNex.API.Entities.enums.RooflighAction;
import com.belroNex.API.Entities.enums.StatusProviderAction;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.Connection.ConnectionType;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.Meter.MeterType;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.Sensors.Verifeye.Verifeye;
import com.belroNex.Util.WeakRunnable;

import java.util.HashMap;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most getters only return fields written by clearObject or fromJSONObject. The driver, vehicle
 * and off getters also consult the Auth passed to initialize.
 */
public class PushedConfig extends Entity {
    private Auth mAuth;
    /**
     * Recomputed on every fromJSONObject call and not reset by clearObject, so it stays null until
     * the first push has been parsed.
     */
    private MeterType mMeterType;
    /**
     * Derived from the pim_type suffix in the same way as mMeterType. It defaults to Bluetooth on
     * each push.
     */
    private ConnectionType mPIMType;

    /**
     * Set only through initialize. clearObject reads it for resource strings, and the PIM and
     * meter setup calls its API and UI-thread methods, so initialize has to run before config.
     */
    private belroNexActivity mContext;
    private int mVersion = 1;
    private int mSyncDelay = 2500;
    private int mOfflineSyncDelay = 2500;
    private boolean mDispatch = false;
    private boolean mQueue = false;
    private String mJobCancel = null;
    private String mJobDecline = null;
    private boolean mJobCancelDisabled = true;
    private int mVolume = 80;
    private String mIP = null;
    private int mDelayCount = 180;
    private boolean mAllowSSL = true;
    private int mTimeout = 30;
    private int mSOTimeout = 60;
    private boolean mCloseConnection = false;
    private boolean mAllowGZip = true;
    private boolean mDebug = false;
    private boolean mGpsNetworkProviderEnabled = true;
    private boolean mShowDestination = false;
    private String mPhoneNumber = "";
    private boolean mBackupEnabled = true;
    private double mBackupDistance = 100;
    private int mBackupCheck = 60;
    private int mBackupSyncCheck = 300;
    private int mRetries = 3;
    private int mActionRetries = 3;
    private int mClientID;
    private int mMapVersion = 0;
    private boolean mRequireBookingDestination = true;
    private boolean mRequireEngagedDestination = true;
    private boolean mRequireStreetJobDestination = true;
    private boolean mRequireUpdateDestinationTime = false;
    private boolean mRequireNavigation = true;
    private boolean mHomeEnabled;
    private String mConnectionError = null;
    private boolean mDisableLogging = false;
    private boolean mDisableConnectionLogging = true;
    private int mFakeGPSAction = 0;
    private String mMeter = null;
    private String mPIM = null;
    private String mPlate = null;
    private String mRegistrationPlate = null;
    private int mLoaderTimeout;
    /**
     * Never null once fromJSONObject has run. It is either the pushed pim_data object or a new
     * empty one, plus the map, plate, ref, client and unit keys.
     */
    private JSONObject mPIMData;
    /**
     * -1 means the last push carried no meter_enabled key, because the parser resets it to -1
     * rather than keeping the old value.
     */
    private int mMeterEnabled = -1;
    private int mDistanceCalculator;
    private int mDistanceCalculatorAccuracy;
    private Orientation mOrientation;
    private boolean mAllowBiddingPrebookings;
    private boolean mAllowUnbiddingPrebookings;
    private int mForceTheme;
    private boolean mDisableFinish;
    private String mStatusProvider;
    private String mRooflighProvider;
    private RooflighAction mRooflighArriveAction;
    private RooflighAction mRooflighPenaltyAction;
    private StatusProviderAction mStatusProviderAction;
    private boolean mDevicesDisconnectEnabled;

    /**
     * Public and static, so any code can read the instance directly. Only getInstance creates it.
     */
    public static PushedConfig mInstance;

    /**
     * Holds one entry per comma-separated token of the last pushed "sensors" value. Every value is
     * true, so only key presence matters.
     */
    private HashMap<String, Boolean> mSensors = new HashMap<String, Boolean>();

    /**
     * When clearObject runs from the constructor, mContext is still null, so mJobCancel and
     * mConnectionError start as null instead of resource strings.
     */
    private PushedConfig() {
        clearObject();
    }

    public static PushedConfig getInstance() {
        if (mInstance == null) {
            mInstance = new PushedConfig();
        }
        return mInstance;
    }

    /**
     * After this call the next getInstance builds a fresh object with clearObject defaults. The
     * activity and Auth are then gone until initialize is called again.
     */
    public static void clearInstance() {
        mInstance = null;
    }


    /**
     * Keys are parsed in two styles. "has(key) ? parse : previous" keeps the old value when a key
     * is missing, while "has(key) && …" and fixed fallbacks reset the field. For example, pushing
     * without allow_ssl sets mAllowSSL to false even though its default is true.
     */
    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);
        // An absent version resets to 1 instead of keeping the last pushed version.
        mVersion = json.has("version") ? json.optInt("version") : 1;
        mSyncDelay = json.has("sync_delay") ? json.optInt("sync_delay") : mSyncDelay;
        mOfflineSyncDelay = json.has("offline_sync_delay") ? json.optInt("offline_sync_delay") : mOfflineSyncDelay;
        // Boolean keys are true for the string "1" or "true" in any letter case; "yes" or "2" give
        // false. optString turns a JSON true into "true", so real booleans work too.
        mDispatch = json.has("dispatch") && (json.optString("dispatch").equals("1") || json.optString("dispatch").compareToIgnoreCase("true") == 0);
        mQueue = json.has("queue") && (json.optString("queue").equals("1") || json.optString("queue").compareToIgnoreCase("true") == 0);
        mJobCancel = json.has("string_job_cancel") ? json.optString("string_job_cancel") : mJobCancel;
        mJobCancelDisabled = json.has("cancel_disabled") && (json.optString("cancel_disabled").equals("1") || json.optString("cancel_disabled").compareToIgnoreCase("true") == 0);
        mJobDecline = json.has("string_job_decline") ? json.optString("string_job_decline") : mJobDecline;
        mVolume = json.has("volume") ? json.optInt("volume") : mVolume;
        mIP = json.has("ip") ? json.optString("ip") : mIP;
        mDelayCount = json.has("delay_count") ? json.optInt("delay_count") : mDelayCount;
        mAllowSSL = json.has("allow_ssl") && (json.optString("allow_ssl").equals("1") || json.optString("allow_ssl").compareToIgnoreCase("true") == 0);
        mTimeout = json.has("timeout") ? json.optInt("timeout") : mTimeout;
        mSOTimeout = json.has("so_timeout") ? json.optInt("so_timeout") : mSOTimeout;
        mLoaderTimeout = json.has("loader_timeout") ? json.optInt("loader_timeout") : this.mLoaderTimeout;
        mCloseConnection = json.has("close_connection") && (json.optString("close_connection").equals("1") || json.optString("close_connection").compareToIgnoreCase("true") == 0);
        mDebug = json.has("debug_mode") && (json.optString("debug_mode").equals("1") || json.optString("debug_mode").compareToIgnoreCase("true") == 0);
        mAllowGZip = json.has("allow_gzip") && (json.optString("allow_gzip").equals("1") || json.optString("allow_gzip").compareToIgnoreCase("true") == 0);
        mGpsNetworkProviderEnabled = json.has("gps_use_network") && (json.optString("gps_use_network").equals("1") || json.optString("gps_use_network").compareToIgnoreCase("true") == 0);
        mShowDestination = json.has("show_destination") && (json.optString("show_destination").equals("1") || json.optString("show_destination").compareToIgnoreCase("true") == 0);
        mPhoneNumber = json.has("gateway_phone") ? json.optString("gateway_phone") : mPhoneNumber;
        mBackupEnabled = json.has("backup_enabled") && (json.optString("backup_enabled").equals("1") || json.optString("backup_enabled").compareToIgnoreCase("true") == 0);
        mBackupDistance = json.has("backup_distance") ? json.optDouble("backup_distance") : mBackupDistance;
        mBackupCheck = json.has("backup_check_timer") ? json.optInt("backup_check_timer") : mBackupCheck;
        mBackupSyncCheck = json.has("backup_sync_check_timer") ? json.optInt("backup_sync_check_timer") : mBackupSyncCheck;
        mRetries = json.has("backup_retries") ? json.optInt("backup_retries") : mRetries;
        mActionRetries = json.has("action_backup_retries") ? json.optInt("action_backup_retries") : mActionRetries;
        mConnectionError = json.has("connection_error") ? json.optString("connection_error") : mConnectionError;
        // The require_* and similar ternary flags keep their previous value when the key is
        // missing, unlike the has-&& flags above.
        mRequireBookingDestination = json.has("require_booking_destination") ? (json.optString("require_booking_destination").equals("1") || json.optString("require_booking_destination").compareToIgnoreCase("true") == 0) : mRequireBookingDestination;
        mRequireEngagedDestination = json.has("require_engaged_destination") ? (json.optString("require_engaged_destination").equals("1") || json.optString("require_engaged_destination").compareToIgnoreCase("true") == 0) : mRequireEngagedDestination;
        mRequireStreetJobDestination = json.has("require_streetjob_destination") ? (json.optString("require_streetjob_destination").equals("1") || json.optString("require_streetjob_destination").compareToIgnoreCase("true") == 0) : mRequireStreetJobDestination;
        mRequireUpdateDestinationTime = json.has("require_destination_time") ? (json.optString("require_destination_time").equals("1") || json.optString("require_destination_time").compareToIgnoreCase("true") == 0) : mRequireUpdateDestinationTime;
        // Unlike the other flags, this one is true for any value except exactly "0". For example,
        // "false" and "no" both give true.
        mRequireNavigation = json.has("require_navigation") ? (!json.optString("require_navigation").equals("0") || json.optString("require_navigation").compareToIgnoreCase("true") == 0) : mRequireNavigation;
        mHomeEnabled = json.has("home_enabled") ? (json.optString("home_enabled").equals("1") || json.optString("home_enabled").compareToIgnoreCase("true") == 0) : mHomeEnabled;
        mClientID = json.has("client_id") ? json.optInt("client_id") : mClientID;

        // The sensor set is rebuilt on every push, so a push without "sensors" disables all
        // sensors. Tokens are not trimmed: "GPS, VERIFEYE" stores " VERIFEYE", which config's
        // exact "VERIFEYE" lookup will not match.
        mSensors.clear();
        if (json.has("sensors")) {
            String[] tokens;
            tokens = json.optString("sensors").split(",");
            if (tokens != null && tokens.length > 0) {
                for (int i = 0; i < tokens.length; i++) {
                    mSensors.put(tokens[i], true);
                }
            }
        }

        mPIMData = null;
        // getJSONObject throws JSONException if pim_data is not an object. That aborts the rest of
        // the parse and leaves the fields assigned so far in place.
        if (json.has("pim_data")) mPIMData = json.getJSONObject("pim_data");
        if (mPIMData == null) mPIMData = new JSONObject();

        JSONObject map = null;
        if (json.has("map")) map = json.getJSONObject("map");
        // A map object without "version" keeps the previous map version. That value is still
        // copied into pim_data.
        if (map != null) {
            mMapVersion = map.has("version") ? map.getInt("version") : mMapVersion;
            mPIMData.put("map", mMapVersion);
        }

        mPlate = json.has("plate") ? json.optString("plate") : mPlate;
        mRegistrationPlate = json.has("reg") ? json.optString("reg") : this.mRegistrationPlate;
        // With org.json, putting a null value removes the key. So when no plate or reg has ever
        // been pushed, pim_data carries no "plate" or "ref" entry.
        mPIMData.put("plate", mPlate);
        mPIMData.put("ref", mRegistrationPlate);
        mPIMData.put("client_id", mClientID);
        // Reads the distance unit from the ClientConfig singleton at parse time. A later change
        // there is not reflected until the next push.
        mPIMData.put("distance_unit", ClientConfig.getInstance().getDistanceUnits());
        mDisableLogging = json.has("disable_logging") ? (json.optString("disable_logging").equals("1") || json.optString("disable_logging").compareToIgnoreCase("true") == 0) : mDisableLogging;
        mDisableConnectionLogging = json.has("disable_connection_logging") ? (json.optString("disable_connection_logging").equals("1") || json.optString("disable_connection_logging").compareToIgnoreCase("true") == 0) : mDisableConnectionLogging;
        mFakeGPSAction = json.has("fake_gps_action") ? json.optInt("fake_gps_action") : mFakeGPSAction;

        // Resets to 0 whenever the key is absent.
        mDistanceCalculator = json.has("distance_calculator") ? json.optInt("distance_calculator") : 0;
        // The accuracy is clamped to at least 10. A missing key gives 10, 5 gives 10, and 25 stays
        // 25.
        mDistanceCalculatorAccuracy = Math.max(json.has("distance_calculator_accuracy") ? json.optInt("distance_calculator_accuracy") : 0, 10);

        // "name@TYPE" carries the connection type after the '@'
        mMeter = json.has("meter_type") ? json.optString("meter_type") : mMeter;
        mMeterType = MeterType.Bluetooth;
        // The split only happens when '@' is past the first character. "Halo@USB" gives name
        // "Halo" with type Usb. "Halo" or "@USB" stay whole with Bluetooth. "A@B@USB" gives "A"
        // with the suffix "B@USB", which maps to Bluetooth.
        if (mMeter != null && mMeter.indexOf('@') > 0) {
            int j = mMeter.indexOf('@');
            mMeterType = getMeterType(mMeter.substring(j + 1));
            mMeter = mMeter.substring(0, j);
        }

        // Empty, or "none" in any letter case, means no payment device. "Dev@2" gives device "Dev"
        // with version "2". A value without '@' leaves mPaymentDeviceVersion with whatever it held
        // before.
        mPaymentDevice = json.has("payment_device") ? json.optString("payment_device") : mPaymentDevice;
        if (mPaymentDevice != null && mPaymentDevice.length() == 0)
            mPaymentDevice = null;
        if ("none".equalsIgnoreCase(mPaymentDevice))
            mPaymentDevice = null;
        if (mPaymentDevice != null) {
            String[] parts = mPaymentDevice.split("@");
            mPaymentDevice = parts[0];
            if (parts.length > 1)
                mPaymentDeviceVersion = parts[1];
        }

        // An empty token is normalised to null, so callers only need a null check.
        mPaymentDeviceToken = json.has("payment_device_token") ? json.optString("payment_device_token") : mPaymentDeviceToken;
        if (mPaymentDeviceToken != null && mPaymentDeviceToken.length() == 0)
            mPaymentDeviceToken = null;
        mMerchantName = json.has("payment_device_merchant") ? json.optString("payment_device_merchant") : mMerchantName;

        mMeterEnabled = json.has("meter_enabled") ? json.optInt("meter_enabled") : -1;

        // pim_type does not keep the previous value: an absent key or "none" clears the PIM. The
        // '@' suffix then selects the ConnectionType exactly as for the meter.
        mPIM = json.has("pim_type") ? json.optString("pim_type") : null;
        if (mPIM != null && mPIM.equalsIgnoreCase("none"))
            mPIM = null;
        mPIMType = ConnectionType.Bluetooth;
        if (mPIM != null && mPIM.indexOf('@') > 0) {
            int j = mPIM.indexOf('@');
            mPIMType = getConnectionType(mPIM.substring(j + 1));
            mPIM = mPIM.substring(0, j);
        }

        try {
            // Enum valueOf needs an exact constant name. Any value that matches none, including an
            // empty one, throws IllegalArgumentException and falls back to PORTRAIT.
            mOrientation = json.has("orientation") ? Orientation.valueOf(json.optString("orientation")) : Orientation.PORTRAIT;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mOrientation = Orientation.PORTRAIT;
        }
        // The parsed orientation is written to the driver preferences on every push, not only when
        // it changes.
        belroNexDriverPreference.getInstance().setOrientation(mOrientation);
        this.mAllowBiddingPrebookings = json.has("biding_prebookings") ? (json.optString("biding_prebookings").equals("1") || json.optString("biding_prebookings").compareToIgnoreCase("true") == 0) : this.mAllowBiddingPrebookings;
        this.mAllowUnbiddingPrebookings = json.has("unbiding_prebookings") ? (json.optString("unbiding_prebookings").equals("1") || json.optString("unbiding_prebookings").compareToIgnoreCase("true") == 0) : this.mAllowUnbiddingPrebookings;

        this.mForceTheme = json.has("force_theme") ? json.optInt("force_theme") : this.mForceTheme;
        this.mDisableFinish = json.has("meter_finish_disabled") ? (json.optString("meter_finish_disabled").equals("1") || json.optString("meter_finish_disabled").compareToIgnoreCase("true") == 0) : this.mDisableFinish;
        // status_control and light_control reset to null when absent. Their actions reset to
        // MarkUnavailable and RemainOff.
        this.mStatusProvider = json.has("status_control") ? json.optString("status_control") : null;

        this.mStatusProviderAction = json.has("status_control_action") ? StatusProviderAction.getFromOrdinal(json.optInt("status_control_action")) : StatusProviderAction.MarkUnavailable;
        this.mRooflighProvider = json.has("light_control") ? json.optString("light_control") : null;
        this.mRooflighArriveAction = json.has("light_control_arrive") ? RooflighAction.getFromOrdinal(json.optInt("light_control_arrive")) : RooflighAction.RemainOff;
        this.mRooflighPenaltyAction = json.has("light_control_penalty") ? RooflighAction.getFromOrdinal(json.optInt("light_control_penalty")) : RooflighAction.RemainOff;
        this.mDevicesDisconnectEnabled = json.has("devices_disconnect_enabled") ? (json.optString("devices_disconnect_enabled").equals("1") || json.optString("devices_disconnect_enabled").compareToIgnoreCase("true") == 0) : this.mDevicesDisconnectEnabled;

        // Error reporting follows the latest disable_logging value. The stored custom data is the
        // pushed JSON without the payment device token, including the keys added to pim_data.
        ACRA.getErrorReporter().setEnabled(!mDisableLogging);
        // Copying through toString gives an independent object, so removing the token does not
        // strip it from the incoming json.
        JSONObject report = new JSONObject(json.toString());
        report.remove("payment_device_token");
        ACRA.getErrorReporter().putCustomData("PushedConfig", report.toString());
    }

    /**
     * Matching ignores letter case, and any unrecognised suffix falls back to Bluetooth. For
     * example, "usb" gives Usb and "serial" gives Bluetooth.
     */
    private ConnectionType getConnectionType(String pim) {
        if (pim.equalsIgnoreCase("WIFI"))
            return ConnectionType.Wifi;
        if (pim.equalsIgnoreCase("USB"))
            return ConnectionType.Usb;
        if (pim.equalsIgnoreCase("BTServer"))
            return ConnectionType.BluetoothServer;
        return ConnectionType.Bluetooth;
    }

    /**
     * Uses the same suffix words as getConnectionType but maps them to MeterType. A new connection
     * word has to be added to both methods to behave alike for meter and PIM.
     */
    private MeterType getMeterType(String meterType) {
        if (meterType.equalsIgnoreCase("WIFI"))
            return MeterType.Wifi;
        if (meterType.equalsIgnoreCase("USB"))
            return MeterType.Usb;
        if (meterType.equalsIgnoreCase("BTServer"))
            return MeterType.BluetoothServer;
        return MeterType.Bluetooth;
    }

    /**
     * clearObject does not touch mPhoneNumber, the backup distance, check timer and retry counts,
     * mBackupEnabled, mPIMData, mSensors, mOrientation, mStatusProviderAction, mMeterType or
     * mPIMType. Those keep their current values until the next push sets them.
     */
    @Override
    protected void clearObject() {
        super.clearObject();
        mVersion = 1;
        mSyncDelay = 2500;
        mOfflineSyncDelay = 2500;
        mDispatch = false;
        mQueue = false;
        // The localized defaults are only available once initialize has set mContext. Otherwise
        // these strings become null.
        mJobCancel = mContext != null ? mContext.getString(R.string.job_cancel) : null;
        mJobCancelDisabled = false;
        mJobDecline = null;
        mVolume = 80;
        mIP = null;
        mDelayCount = 180;
        mAllowSSL = true;
        mTimeout = 30;
        mSOTimeout = 60;
        mLoaderTimeout = 5;
        mCloseConnection = false;
        mAllowGZip = true;
        mDebug = false;
        mShowDestination = false;
        mGpsNetworkProviderEnabled = false;
        mClientID = 0;
        mMapVersion = 0;
        mRequireBookingDestination = false;
        mRequireEngagedDestination = false;
        mRequireStreetJobDestination = false;
        mRequireUpdateDestinationTime = false;
        mRequireNavigation = false;
        mHomeEnabled = false;
        mBackupSyncCheck = 300;
        mConnectionError = mContext != null ? mContext.getString(R.string.connection_error) : null;
        mDisableLogging = false;
        mDisableConnectionLogging = true;
        mFakeGPSAction = 0;
        mMeter = null;
        mMeterEnabled = -1;
        mPIM = null;
        mPlate = null;
        mRegistrationPlate = null;
        mDistanceCalculator = 0;
        mDistanceCalculatorAccuracy = 10;
        mPaymentDevice = null;
        mPaymentDeviceVersion = null;
        mPaymentDeviceToken = null;
        mMerchantName = null;

        mAllowBiddingPrebookings = false;
        mAllowUnbiddingPrebookings = false;
        mForceTheme = 0;
        mDisableFinish = false;
        mStatusProvider = null;
        mRooflighProvider = null;
        mRooflighArriveAction = RooflighAction.RemainOff;
        mRooflighPenaltyAction = RooflighAction.RemainOff;
        this.mDevicesDisconnectEnabled = false;
    }

    public int getVersion() {
        return mVersion;
    }

    public int getSyncDelay() {
        return mSyncDelay;
    }

    public int getOfflineSyncDelay() {
        return mOfflineSyncDelay;
    }

    public boolean getDispatch() {
        return mDispatch;
    }

    public boolean getQueue() {
        return mQueue;
    }

    public String getJobCancel() {
        return mJobCancel;
    }

    public boolean getJobCancelDisabled() {
        return mJobCancelDisabled;
    }

    public String getJobDecline() {
        return mJobDecline;
    }

    public int getVolume() {
        return mVolume;
    }

    public String getIP() {
        return mIP;
    }

    public int getDelayCount() {
        return mDelayCount;
    }

    public boolean getAllowSSL() {
        return mAllowSSL;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public int getSOTimeout() {
        return mSOTimeout;
    }

    public boolean isCloseConnection() {
        return mCloseConnection;
    }

    public boolean isAllowGZip() {
        return mAllowGZip;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public boolean isGpsNetworkProviderEnabled() {
        return mGpsNetworkProviderEnabled;
    }

    public boolean getShowDestination() {
        return mShowDestination;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public double getBackupDistance() {
        return mBackupDistance;
    }

    public int getBackupCheck() {
        return mBackupCheck;
    }

    public int getBackupSyncCheck() {
        return mBackupSyncCheck;
    }

    public int getRetries() {
        return mRetries;
    }

    public int getActionRetries() {
        return mActionRetries;
    }

    public int getClientID() {
        return mClientID;
    }

    public int getMapVersion() {
        return mMapVersion;
    }

    public boolean getRequireBookingDestination() {
        return mRequireBookingDestination;
    }

    public boolean getRequireEngagedDestination() {
        return mRequireEngagedDestination;
    }

    public boolean getRequireStreetJobDestination() {
        return mRequireStreetJobDestination;
    }

    public boolean getRequireUpdateDestinationTime() {
        return mRequireUpdateDestinationTime;
    }

    public boolean getRequireNavigation() {
        return mRequireNavigation;
    }

    public boolean getHomeEnabled() {
        return mHomeEnabled;
    }

    public String getConnectionError() {
        return mConnectionError;
    }

    public boolean getDisableLogging() {
        return mDisableLogging;
    }

    public boolean getDisableConnectionLogging() {
        return mDisableConnectionLogging;
    }

    public int getFakeGPSAction() {
        return mFakeGPSAction;
    }

    public String getMeter() {
        return mMeter;
    }

    public int getMeterEnabled() {
        return mMeterEnabled;
    }

    private String mPaymentDevice;
    private String mPaymentDeviceVersion;
    private String mPaymentDeviceToken;
    private String mMerchantName;

    public String getPaymentDevice() {
        return mPaymentDevice;
    }

    public String getPaymentDeviceVersion() {
        return mPaymentDeviceVersion;
    }

    public String getPaymentDeviceToken() {
        return mPaymentDeviceToken;
    }

    /**
     * A value set here is replaced by the next push that contains payment_device_token. A push
     * whose token is empty sets it back to null.
     */
    public void setPaymentDeviceToken(String t) {
        mPaymentDeviceToken = t;
    }

    public String getMerchantName() {
        return mMerchantName;
    }

    /**
     * A null auth keeps the previously supplied Auth, but the context is always replaced.
     */
    public void initialize(belroNexActivity context, Auth auth) {
        if (auth != null)
            mAuth = auth;
        mContext = context;
    }

    /**
     * PIM setup starts before meter setup, but both finish asynchronously, so their completion
     * order is not fixed. That is why each path links the PIM to the meter whenever the other
     * manager already exists.
     */
    public void config() {
        initializePIM();
        initializeMeter();

        // Verifeye starts only when the exact token "VERIFEYE" was pushed and its singleton
        // exists.
        if (mSensors.containsKey("VERIFEYE") && Verifeye.getInsance() != null)
            Verifeye.getInsance().init(mContext);
    }

    private void initializePIM(ConnectionType cType) {
        mPIMType = cType;
        initializePIM();
    }

    private void initializePIM() {
        // An existing PIM is stopped when no meter is configured, or when the PIM provider name
        // equals the configured meter name, ignoring case. Otherwise it is left running.
        if (PIMManager.getInstance() != null && (getMeter() == null || (PIMManager.getInstance().getProvider() != null && PIMManager.getInstance().getProvider().equalsIgnoreCase(getMeter())))) {
            PIMManager.getInstance().stop();
        }

        if (getPIM() != null) {
            // The account is looked up by the PIM name. The callback holds this object only
            // through mParent, which the WeakResponseRunnable supplies.
            mContext.API().creditCardType(getPIM(), R.string.loader_default_title, new WeakResponseRunnable<Type, PushedConfig>(this) {
                @Override
                public void run(APIResponse<Type> r) {
                    final Type account;
                    // A failed or empty response shows an error but does not stop setup. The PIM
                    // is still initialized, with a null account.
                    if (r == null || !r.succeded() || r.getResponse() == null) {
                        account = null;
                        mParent.get().mContext.showError(r, R.string.payment_noaccount);
                    } else {
                        account = r.getResponse();
                    }

                    // Manager setup is moved to the UI thread. The account travels as the
                    // WeakRunnable's mData and is cast back to Type inside run.
                    mParent.get().mContext.runOnUiThread(new WeakRunnable<PushedConfig>(mParent.get(), account) {
                        @Override
                        public void run() {
                            PIMManager.initialize(mParent.get().mContext, getPIM(), mPIMType);
                            if (PIMManager.getInstance() != null) {
                                PIMManager.getInstance().start(getPIMData());
                                PIMManager.getInstance().setAccount((Type) mData);
                                // Links the meter only if one already exists.
                                // initializeMeterInternal does the reverse link, so whichever of
                                // the two finishes last connects them.
                                if (belroNexMeterManager.getInstance() != null) {
                                    PIMManager.getInstance().setMeter(belroNexMeterManager.getInstance());
                                }
                            }
                            mParent.get().mContext.initializePIMConnectionNotification();
                        }
                    });
                }
            });
        }
    }

    private void initializeMeter(MeterType mType) {
        mMeterType = mType;
        initializeMeter();
    }

    /**
     * Stops the running meter when no meter is configured, or when its provider equals the
     * configured name. Names starting with "belroNex" get no account lookup and no new meter.
     */
    public void initializeMeter() {
        if (belroNexMeterManager.getInstance() != null && (getMeter() == null || (belroNexMeterManager.getInstance().getProvider() != null && belroNexMeterManager.getInstance().getProvider().equalsIgnoreCase(getMeter())))) {
            belroNexMeterManager.getInstance().stop(null);
        }
        // A null meter name, or one starting with "belroNex", skips the account lookup. So no new
        // meter is started after the stop above.
        if (isMeter()) {
            mContext.API().creditCardType(getMeter(), R.string.loader_default_title, new WeakResponseRunnable<Type, PushedConfig>(this) {
                @Override
                public void run(APIResponse<Type> r) {
                    final Type account;
                    // As with the PIM, a failed lookup shows an error and continues with a null
                    // account. The meter is still created and started.
                    if (r == null || !r.succeded() || r.getResponse() == null) {
                        account = null;
                        mParent.get().mContext.showError(r, R.string.payment_noaccount);
                    } else {
                        account = r.getResponse();
                    }

                    mParent.get().mContext.runOnUiThread(new WeakRunnable<PushedConfig>(mParent.get(), account) {
                        @Override
                        public void run() {
                            mParent.get().initializeMeterInternal((Type) mData);
                        }
                    });
                }
            });
        }
    }

    private void initializeMeterInternal(Type account) {
        // The shared events queue is created and started once, before the first meter, and later
        // calls reuse it.
        if (MeterEventsQueue.getInstance() == null) {
            MeterEventsQueue.initializeInstance();
            MeterEventsQueue.getInstance().start();
        }
        belroNexMeterManager.initialize(mContext, getMeter(), getMeterType());
        // If the manager could not be created for this name and type, setup stops here. Neither
        // the PIM link nor the notification is set up.
        if (belroNexMeterManager.getInstance() == null)
            return;
        belroNexMeterManager.getInstance().setAccount(account);
        belroNexMeterManager.getInstance().start();
        if (PIMManager.getInstance() != null)
            PIMManager.getInstance().setMeter(belroNexMeterManager.getInstance());
        if (mContext != null)
            mContext.initializeMeterConnectionNotification();
    }

    /**
     * Both Verifone checks are case-sensitive prefix tests on the configured names, and false when
     * no name is set.
     */
    public boolean isVerifonePIM() {
        return getPIM() != null && getPIM().startsWith("Verifone");
    }

    public boolean isVerifone() {
        return getMeter() != null && getMeter().startsWith("Verifone");
    }

    /**
     * Prefix checks are case-sensitive: "belronex..." counts as an external meter, "belroNex..." does
     * not.
     */
    public boolean isMeter() {
        return (getMeter() != null && !getMeter().startsWith("belroNex"));
    }

    /**
     * A prefix test, so isMeter("Veri") is true for a meter named "Verifone".
     */
    public boolean isMeter(String name) {
        return (getMeter() != null && getMeter().startsWith(name));
    }

    public String getPIM() {
        return mPIM;
    }

    public boolean isPIM(String name) {
        return (getPIM() != null && getPIM().startsWith(name));
    }

    /**
     * Without an Auth, the stored username from preferences is used. The Auth's driver ref is
     * returned as is, even when null.
     */
    public String getDriverRef() {
        if (mAuth != null)
            return mAuth.getDriverRef();
        return belroNexDriverPreference.getInstance().getUsername();
    }

    /**
     * Unlike getDriverRef, this also falls back to the preference value when the Auth exists but
     * carries no vehicle ref.
     */
    public String getVehicleRef() {
        if (mAuth != null && mAuth.getVehicleRef() != null)
            return mAuth.getVehicleRef();
        return belroNexDriverPreference.getInstance().getVehicle();
    }


    public String getDriverName() {
        return mAuth != null ? mAuth.getDriverName() : "";
    }

    public JSONObject getPIMData() {
        return mPIMData;
    }

    public int getLoaderTimeout() {
        return this.mLoaderTimeout;
    }

    public String getPlateNumber() {
        return this.mPlate;
    }

    public String getRegistrationPlate() {
        return this.mRegistrationPlate;
    }

    public int getDistanceCalculator() {
        return mDistanceCalculator;
    }

    public int getDistanceCalculatorAccuracy() {
        return mDistanceCalculatorAccuracy;
    }

    /**
     * Returns 0 without an Auth. statsRequred below is true only when an Auth exists and its off
     * value is nonzero.
     */
    public long getOff() {
        return mAuth != null ? mAuth.getOff() : 0;
    }

    public boolean statsRequred() {
        return mAuth != null && mAuth != null && mAuth.getOff() != 0;
    }

    public String getDriverPsv() {
        return mAuth != null ? mAuth.getDriverPsv() : "";
    }

    public MeterType getMeterType() {
        return mMeterType;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public boolean getAllowBiddingPrebookings() {
        return this.mAllowBiddingPrebookings;
    }

    public boolean getAllowUnbiddingPrebookings() {
        return this.mAllowUnbiddingPrebookings;
    }

    public int getForceTheme() {
        return this.mForceTheme;
    }

    /**
     * A force_theme of 1 maps to the day style and 2 to the night style. Any other value gives 0,
     * meaning no forced style resource.
     */
    public int getForceThemeId() {
        switch (this.mForceTheme) {
            case 1:
                return R.style.belroNexThemeDay;
            case 2:
                return R.style.belroNexThemeNight;
            default:
                return 0;
        }
    }

    /**
     * Only a forced day theme (1) yields 1. A forced night theme (2) and no forced theme both
     * yield 0.
     */
    public int getTheme() {
        return this.mForceTheme == 1 ? 1 : 0;
    }

    public boolean getDisableFinish() {
        return this.mDisableFinish;
    }

    public String getStatusProvider() {
        return mStatusProvider;
    }

    public String getRoofLightProvider() {
        return mRooflighProvider;
    }

    public RooflighAction getRooflighArriveAction() {
        return mRooflighArriveAction;
    }

    public RooflighAction getRooflighPenaltyAction() {
        return mRooflighPenaltyAction;
    }

    public boolean getDevicesDisconnectEnabled() {
        return this.mDevicesDisconnectEnabled;
    }

    public StatusProviderAction getStatusProviderAction() {
        return this.mStatusProviderAction;
    }

    public int getVehicleID() {
        return mAuth != null ? mAuth.getVehicleID() : 0;
    }

    public boolean isBackupEnabled() {

        return false;
    }
}
