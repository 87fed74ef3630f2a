/*
 * Keeps the driver app's settings in the default SharedPreferences of a Context and mirrors each
 * stored value in a field of one shared instance. Construction registers the instance as a change
 * listener and loads all fields. After that, any change to the preferences reruns the full reload,
 * so getters return cached fields without touching storage. Each setter assigns its field and then
 * commits the new value synchronously. Orientation, offer accept type and card reader are stored
 * by ordinal, printer type by name, and the calibration factor and card reader config as strings
 * parsed on load; sensor identifiers and meter states are never cached and are read from storage
 * on each call.
 */
package com.belroNex.Driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belroNex.API.Entities.driver.settings.Orientation;
import com.belroNex.CardReader.CardReader;
import com.belroNex.Util.print.PrinterType;
import com.belroNex.domain.offer.AcceptType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holder: getInstance(Context) must run once before the no-argument getInstance returns
 * anything but null.
 */
public class belroNexDriverPreference implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The shared instance; null until getInstance(Context) runs, and null again after
     * clearInstance.
     */
    private static belroNexDriverPreference mInstance;
    private SharedPreferences mPref;
    
    /**
     * Only getInstance(Context) calls this. Registering before the first load means every change
     * committed from this point on triggers a reload.
     */
    private belroNexDriverPreference(Context context)
    {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences keeps its listeners only weakly, so this listener stays registered
        // only while the instance is strongly referenced, here through mInstance.
        mPref.registerOnSharedPreferenceChangeListener(this);
        reloadPreferences();
    }
    
    /**
     * Rereads every cached field from storage and falls back to the defaults shown when a key is
     * absent. It is synchronized on the instance so that two reloads cannot interleave their field
     * writes.
     */
    private synchronized void reloadPreferences()
    {
        // String keys default to null, ints to 0 and booleans to false, except where a line below
        // says otherwise.
        mCompanyId = mPref.getString(PREF_COMPANY_ID, null);
        mComapnyPassword = mPref.getString(PREF_COMPANY_PASSWORD, null);
        mHost = mPref.getString(PREF_HOST, null);
        mApiHost = mPref.getString(PREF_API_HOST, null);
        mAppKey = mPref.getString(PREF_APP_KEY, null);
        mClientId = mPref.getInt(PREF_CLIENT_ID, 0);
        mLogo = mPref.getString(PREF_LOGO, null);
        mName = mPref.getString(PREF_NAME, null);
        mAllowVehicleChange = mPref.getBoolean(PREF_ALLOW_VEHICLE_CHANGE, false);
        mSSL = mPref.getBoolean(PREF_SSL, false);
        mDisableSSL = mPref.getBoolean(PREF_SECURE_PROTOCOL, false);
        mUsername = mPref.getString(PHONE_NUMBER, null);
        mVehicle = mPref.getString(VEHICLE, null);
        mPassword = mPref.getString(PASSWORD, null);
        mDriverId = mPref.getInt(DRIVERID, 0);
        mToken = mPref.getString(TOKEN, null);
        mIMEI = mPref.getString(IMEI, null);
        mAutoAdjustBrightness = mPref.getBoolean(PREF_AUTO_ADJUST_BRIGHTNESS, false);
        // Brightness defaults to 80 when nothing was stored.
        mBrightness = mPref.getInt(PREF_BRIGHTNESS, 80);
        mTheme = mPref.getInt(PREF_THEME, 0);
        mFont = mPref.getInt(PREF_FONT, 0);
        mCardProvider = mPref.getString(PREF_CARD_PROVIDER, null);
        mCardEtag = mPref.getInt(PREF_CARD_ETAG, 0);
        mCardFields = mPref.getString(PREF_CARD_FIELDS, null);
        mZonesEtag = mPref.getInt(PREF_ZONES_ETAG, 0);
        mMeterAddress = mPref.getString(PREF_METER_ADDRESS, null);
        mOBDAddress = mPref.getString(PREF_OBD_ADDRESS, null);
        mMeterType = mPref.getString(PREF_METER_TYPE, null);
        mPimAddress = mPref.getString(PREF_PIM_ADDRESS, null);
        mPimType = mPref.getString(PREF_PIM_TYPE, null);
        // X defaults to Integer.MAX_VALUE when unset, while Y defaults to 0.
        mPosX = mPref.getInt(PREF_METER_FLOATING_X, Integer.MAX_VALUE);
        mPosY = mPref.getInt(PREF_METER_FLOATING_Y, 0);
        mFlipApp = mPref.getBoolean(PREF_FLIP_APP, false);
        // Orientation is stored as an enum ordinal and mapped back by index, with PORTRAIT when
        // absent. Reordering the Orientation constants changes what stored values mean, and an
        // index outside values() throws ArrayIndexOutOfBoundsException.
        mOrientation = Orientation.values()[mPref.getInt(PREF_ORIENTATION, Orientation.PORTRAIT.ordinal())];
        mPrinter = mPref.getString(PREF_PRINTER, null);
        // Printer type is stored by constant name, with DEFAULT when absent. valueOf throws
        // IllegalArgumentException for a name that no longer exists, so renaming a constant breaks
        // values already saved.
        mPrinterType = PrinterType.valueOf(mPref.getString(PREF_PRINTER_TYPE, PrinterType.DEFAULT.name()));
        mPaymentDevice = mPref.getString(PREF_PAYMENT_DEVICE, null);
        mRooflight = mPref.getString(PREF_ROOFLIGHT, null);
        mStatusProvider = mPref.getString(PREF_STATUS_PROVIDER, null);
        mCalibrationDate = mPref.getLong(PREF_CALIBRATION_DATE, 0L);
        mCalibrationNumber = mPref.getString(PREF_CALIBRATION_NUMBER, null);
        // The factor is the decimal string written by setCalibrationFactor, parsed without
        // rounding; when absent, "0" yields zero. For example, "1.0250" comes back as 1.0250 with
        // scale 4.
        mCalibrationFactor = new BigDecimal(mPref.getString(PREF_CALIBRATION_FACTOR, "0"), MathContext.UNLIMITED);
        mLocale = mPref.getString(PREF_LOCALE, null);
        mSignatureDisabled = mPref.getBoolean(PREF_SIGNATURE_DISABLED, false);
        // Offer accept type and card reader also use ordinals, with default 0, which is the first
        // declared constant of each enum.
        mOfferAcceptType = AcceptType.values()[mPref.getInt(PREF_OFFER_ACCEPT_TYPE, 0)];
        mPrintDriverCopy = mPref.getBoolean(PREF_PRINT_DRIVER_COPY, false);
        mCardReader = CardReader.values()[mPref.getInt(PREF_CARD_READER, 0)];
        // Reset before parsing, so that a missing config leaves the map null rather than keeping
        // the map from an earlier load.
        mCardReaderConfig = null;
        String config = mPref.getString(PREF_CARD_READER_CONFIG, null);
        if (config != null)
        {
            try
            {
                // The config is a flat JSON object: {"baud":"9600"} becomes a map with key baud
                // and value 9600. Text that is not valid JSON makes this constructor throw; the
                // exception is printed and the map stays null.
                JSONObject json = new JSONObject(config);
                mCardReaderConfig = new HashMap<String, String>();
                Iterator<String> iter = json.keys();
                if (iter != null)
                {
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        mCardReaderConfig.put(key, json.getString(key));
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Creates the instance lazily. The context is used only on the first call, or the first call
     * after clearInstance; later calls return the existing instance and ignore the argument.
     */
    public static belroNexDriverPreference getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new belroNexDriverPreference(context);
        }
        return mInstance;
    }
    
    /**
     * Returns null until getInstance(Context) has run, so callers need an earlier initialising
     * call.
     */
    public static belroNexDriverPreference getInstance()
    {
        return mInstance;
    }
    
    /**
     * Drops the shared reference; the next getInstance(Context) builds a fresh instance and
     * reloads every field from storage.
     */
    public static void clearInstance()
    {
        mInstance = null;
    }
    
    /**
     * The changed key is ignored and every field is reloaded. A commit from any setter here, or
     * from other code writing the same default preferences, therefore refreshes the whole cache.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        reloadPreferences();
    }
    
    /**
     * Storage keys for the connection and company settings. Changing a key string orphans the
     * values already saved under the old one.
     */
    private static final String PREF_COMPANY_ID = "company_id";
    private static final String PREF_COMPANY_PASSWORD = "company_password";
    private static final String PREF_HOST = "host";
    private static final String PREF_API_HOST = "api_host";
    private static final String PREF_APP_KEY = "app_key";
    private static final String PREF_CLIENT_ID = "client_id";
    private static final String PREF_LOGO = "logo";
    private static final String PREF_NAME = "name";
    private static final String PREF_ALLOW_VEHICLE_CHANGE = "allow_vehicle_change";
    private static final String PREF_SSL = "ssl";
    private static final String PREF_SECURE_PROTOCOL = "secure_protocol";
    private String mCompanyId;
    private String mComapnyPassword;
    private String mHost;
    private String mApiHost;
    private String mAppKey;
    private int mClientId;
    private String mLogo;
    private String mName;
    private boolean mAllowVehicleChange;
    private boolean mSSL;
    /**
     * Loaded from and saved to the secure_protocol key, not the ssl key.
     */
    private boolean mDisableSSL;
    
    public String getCompanyId()
    {
        return mCompanyId;
    }
    
    /**
     * Setter pattern used throughout: assign the field, then commit synchronously. The commit can
     * notify onSharedPreferenceChanged, which rereads the same value from storage into the field.
     */
    public void setCompanyId(String companyId)
    {
        this.mCompanyId = companyId;
        mPref.edit().putString(PREF_COMPANY_ID, mCompanyId).commit();
    }
    
    public String getComapnyPassword()
    {
        return mComapnyPassword;
    }
    
    public void setComapnyPassword(String comapnyPassword)
    {
        this.mComapnyPassword = comapnyPassword;
        mPref.edit().putString(PREF_COMPANY_PASSWORD, mComapnyPassword).commit();
    }
    
    public String getHost()
    {
        return mHost;
    }
    
    public void setHost(String host)
    {
        this.mHost = host;
        mPref.edit().putString(PREF_HOST, mHost).commit();
    }
    
    public String getApiHost()
    {
        return mApiHost;
    }
    
    public void setApiHost(String mApiHost)
    {
        this.mApiHost = mApiHost;
        mPref.edit().putString(PREF_API_HOST, mApiHost).commit();
    }
    
    public String getAppKey()
    {
        return mAppKey;
    }
    
    public void setAppKey(String appKey)
    {
        this.mAppKey = appKey;
        mPref.edit().putString(PREF_APP_KEY, mAppKey).commit();
    }
    
    public int getClientId()
    {
        return mClientId;
    }
    
    public void setClientId(int clientId)
    {
        this.mClientId = clientId;
        mPref.edit().putInt(PREF_CLIENT_ID, mClientId).commit();
    }
    
    public String getLogo()
    {
        return mLogo;
    }
    
    public void setLogo(String logo)
    {
        this.mLogo = logo;
        mPref.edit().putString(PREF_LOGO, mLogo).commit();
    }
    
    public String getName()
    {
        return mName;
    }
    
    public void setName(String name)
    {
        this.mName = name;
        mPref.edit().putString(PREF_NAME, mName).commit();
    }
    
    public boolean getAllowVehicleChange()
    {
        return mAllowVehicleChange;
    }
    
    public void setAllowVehicleChange(boolean allow)
    {
        this.mAllowVehicleChange = allow;
        mPref.edit().putBoolean(PREF_ALLOW_VEHICLE_CHANGE, mAllowVehicleChange).commit();
    }
    
    public boolean getSSL()
    {
        return mSSL;
    }
    
    public void setSSL(boolean SSL)
    {
        this.mSSL = SSL;
        mPref.edit().putBoolean(PREF_SSL, mSSL).commit();
    }
    
    public boolean getDisableSSL()
    {
        return mDisableSSL;
    }
    
    public void setDisableSSL(boolean disableSSL)
    {
        this.mDisableSSL = disableSSL;
        mPref.edit().putBoolean(PREF_SECURE_PROTOCOL, mDisableSSL).commit();
    }
    
    public static final String PHONE_NUMBER = "phone_number";
    public static final String VEHICLE = "vehicle";
    public static final String PASSWORD = "password";
    public static final String DRIVERID = "driverid";
    public static final String TOKEN = "token";
    public static final String IMEI = "imei";
    private String mUsername;
    private String mVehicle;
    private String mPassword;
    private int mDriverId;
    private String mToken;
    private String mIMEI;
    
    public String getUsername()
    {
        return mUsername;
    }
    
    /**
     * The username is saved under the PHONE_NUMBER key, the same key the reload reads into
     * mUsername.
     */
    public void setUsername(String username)
    {
        this.mUsername = username;
        mPref.edit().putString(PHONE_NUMBER, mUsername).commit();
    }
    
    public String getPassword()
    {
        return mPassword;
    }
    
    public void setPassword(String password)
    {
        this.mPassword = password;
        mPref.edit().putString(PASSWORD, mPassword).commit();
    }
    
    public String getVehicle()
    {
        return mVehicle;
    }
    
    public void setVehicle(String vehicle)
    {
        this.mVehicle = vehicle;
        mPref.edit().putString(VEHICLE, mVehicle).commit();
    }
    
    public int getDriverId()
    {
        return mDriverId;
    }
    
    public void setDriverId(int driverId)
    {
        this.mDriverId = driverId;
        mPref.edit().putInt(DRIVERID, mDriverId).commit();
    }
    
    public String getToken()
    {
        return mToken;
    }
    
    public void setToken(String token)
    {
        this.mToken = token;
        mPref.edit().putString(TOKEN, mToken).commit();
    }
    
    public String getIMEI()
    {
        return mIMEI;
    }
    
    public void setIMEI(String imei)
    {
        this.mIMEI = imei;
        mPref.edit().putString(IMEI, mIMEI).commit();
    }
    
    private static final String PREF_AUTO_ADJUST_BRIGHTNESS = "auto_adjust_brightness";
    private static final String PREF_BRIGHTNESS = "brightness";
    private static final String PREF_THEME = "theme";
    private static final String PREF_FONT = "font";
    private boolean mAutoAdjustBrightness;
    private int mBrightness;
    private int mTheme;
    private int mFont;
    
    public boolean getAutoAdjustBrightness()
    {
        return mAutoAdjustBrightness;
    }
    
    public void setAutoAdjustBrightness(boolean autoAdjustBrightness)
    {
        this.mAutoAdjustBrightness = autoAdjustBrightness;
        mPref.edit().putBoolean(PREF_AUTO_ADJUST_BRIGHTNESS, mAutoAdjustBrightness).commit();
    }
    
    public int getBrightness()
    {
        return mBrightness;
    }
    
    /**
     * Any int is stored; this setter enforces no range.
     */
    public void setBrightness(int brightness)
    {
        this.mBrightness = brightness;
        mPref.edit().putInt(PREF_BRIGHTNESS, mBrightness).commit();
    }
    
    public int getTheme()
    {
        return mTheme;
    }
    
    public void setTheme(int theme)
    {
        this.mTheme = theme;
        mPref.edit().putInt(PREF_THEME, mTheme).commit();
    }
    
    public int getFont()
    {
        return mFont;
    }
    
    public void setFont(int font)
    {
        this.mFont = font;
        mPref.edit().putInt(PREF_FONT, mFont).commit();
    }
    
    private static final String PREF_CARD_PROVIDER = "card_provider";
    /**
     * Both etags are plain ints stored as given, defaulting to 0 when nothing was saved.
     */
    private static final String PREF_CARD_ETAG = "card_etag";
    private static final String PREF_CARD_FIELDS = "card_fields";
    private static final String PREF_ZONES_ETAG = "zones_etag";
    private String mCardProvider;
    private int mCardEtag;
    private String mCardFields;
    private int mZonesEtag;
    
    public String getCardProvider()
    {
        return mCardProvider;
    }
    
    public void setCardProvider(String cardProvider)
    {
        this.mCardProvider = cardProvider;
        mPref.edit().putString(PREF_CARD_PROVIDER, mCardProvider).commit();
    }
    
    public int getCardEtag()
    {
        return mCardEtag;
    }
    
    public void setCardEtag(int cardEtag)
    {
        this.mCardEtag = cardEtag;
        mPref.edit().putInt(PREF_CARD_ETAG, mCardEtag).commit();
    }
    
    public String getCardFields()
    {
        return mCardFields;
    }
    
    public void setCardFields(String cardFields)
    {
        this.mCardFields = cardFields;
        mPref.edit().putString(PREF_CARD_FIELDS, mCardFields).commit();
    }
    
    public int getZonesEtag()
    {
        return mZonesEtag;
    }
    
    public void setZonesEtag(int zonesEtag)
    {
        this.mZonesEtag = zonesEtag;
        mPref.edit().putInt(PREF_ZONES_ETAG, mZonesEtag).commit();
    }
    
    private static final String PREF_METER_ADDRESS = "meter_address";
    private static final String PREF_OBD_ADDRESS = "obd_address";
    private static final String PREF_METER_TYPE = "meter_type";
    private static final String PREF_PIM_ADDRESS = "pim_address";
    private static final String PREF_PIM_TYPE = "pim_type";
    private static final String PREF_METER_FLOATING_X = "meter_x";
    private static final String PREF_METER_FLOATING_Y = "meter_y";
    /**
     * These two are key bases, not full keys: the meter state and sensor methods build full keys
     * from them at call time, and reloadPreferences never reads them.
     */
    private static final String PREF_METER_STATE = "meter_state";
    private static final String PREF_SENSOR = "sensor_";
    private String mMeterAddress;
    private String mOBDAddress;
    private String mMeterType;
    private String mPimAddress;
    private String mPimType;
    private int mPosX;
    private int mPosY;
    
    /**
     * Returns the stored address only when the requested type matches the stored type, ignoring
     * case. With stored type "x1", the type "X1" returns the address, while "y2" or a null type
     * returns null.
     */
    public String getMeterAddress(String type)
    {
        String res = null;
        if ((type != null) && (mMeterType != null) && (type.equalsIgnoreCase(mMeterType)))
        {
            res = mMeterAddress;
        }
        return res;
    }
    
    /**
     * Address and type are committed in two separate edits, and each commit can trigger a full
     * reload. Only after the second commit do the stored address and type form the new pair.
     */
    public void setMeterAddress(String meterAddress, String meterType)
    {
        this.mMeterAddress = meterAddress;
        mPref.edit().putString(PREF_METER_ADDRESS, mMeterAddress).commit();
        this.mMeterType = meterType;
        mPref.edit().putString(PREF_METER_TYPE, mMeterType).commit();
    }
    
    public String getOBDAddress()
    {
        return mOBDAddress;
    }
    
    public void setOBDAddress(String obdAddress)
    {
        this.mOBDAddress = obdAddress;
        mPref.edit().putString(PREF_OBD_ADDRESS, mOBDAddress).commit();
    }
    
    /**
     * Same matching rule as getMeterAddress, applied to the PIM type: a mismatch, or a null type
     * on either side, gives null.
     */
    public String getPimAddress(String type)
    {
        String res = null;
        if ((type != null) && (mPimType != null) && (type.equalsIgnoreCase(mPimType)))
        {
            res = mPimAddress;
        }
        return res;
    }
    
    /**
     * The parameters carry the PIM address and type despite their names. The two-commit order is
     * the same as in setMeterAddress.
     */
    public void setPimAddress(String meterAddress, String meterType)
    {
        this.mPimAddress = meterAddress;
        mPref.edit().putString(PREF_PIM_ADDRESS, mPimAddress).commit();
        this.mPimType = meterType;
        mPref.edit().putString(PREF_PIM_TYPE, mPimType).commit();
    }
    
    public int getPosX()
    {
        return mPosX;
    }
    
    public void setPosX(int posX)
    {
        this.mPosX = posX;
        mPref.edit().putInt(PREF_METER_FLOATING_X, mPosX).commit();
    }
    
    public int getPosY()
    {
        return mPosY;
    }
    
    public void setPosY(int posY)
    {
        this.mPosY = posY;
        mPref.edit().putInt(PREF_METER_FLOATING_Y, mPosY).commit();
    }
    
    /**
     * Not cached. Each call reads the key "sensor_" followed by the type, so type "a" reads
     * sensor_a and a null type reads sensor_null.
     */
    public String getSensoridentifier(String type)
    {
        return mPref.getString(PREF_SENSOR + type, null);
    }
    
    public void setSensoridentifier(String type, String identifier)
    {
        mPref.edit().putString(PREF_SENSOR + type, identifier).commit();
    }
    
    /**
     * Master state lives under meter_state and the other under meter_state_backup. Both are read
     * straight from storage on every call.
     */
    public String getMeterState(boolean master)
    {
        return mPref.getString(PREF_METER_STATE + (master ? "" : "_backup"), null);
    }
    
    public void setMeterState(boolean master, String state)
    {
        mPref.edit().putString(PREF_METER_STATE + (master ? "" : "_backup"), state).commit();
    }
    
    private static final String PREF_FLIP_APP = "flip_app";
    private static final String PREF_ORIENTATION = "orientation";
    private static final String PREF_PRINTER = "printer";
    private static final String PREF_PRINTER_TYPE = "printer_type";
    private static final String PREF_PAYMENT_DEVICE = "payment_device";
    public static final String PREF_ROOFLIGHT = "rooflight";
    public static final String PREF_STATUS_PROVIDER = "statusprovider";
    private boolean mFlipApp;
    private Orientation mOrientation;
    private String mPrinter;
    private PrinterType mPrinterType;
    private String mPaymentDevice;
    private String mRooflight;
    private String mStatusProvider;

    public boolean getFlipApp()
    {
        return mFlipApp;
    }

    public void setFlipApp(boolean flip)
    {
        this.mFlipApp = flip;
        mPref.edit().putBoolean(PREF_FLIP_APP, mFlipApp).commit();
    }

    public Orientation getOrientation()
    {
        return mOrientation;
    }

    /**
     * Stored as the ordinal, so orientation must not be null; the reload maps the ordinal back by
     * index.
     */
    public void setOrientation(Orientation orientation)
    {
        this.mOrientation = orientation;
        mPref.edit().putInt(PREF_ORIENTATION, mOrientation.ordinal()).commit();
    }

    public String getPrinter()
    {
        return mPrinter;
    }

    public void setPrinter(String printer)
    {
        this.mPrinter = printer;
        mPref.edit().putString(PREF_PRINTER, mPrinter).commit();
    }
    
    public PrinterType getPrinterType()
    {
        return mPrinterType;
    }
    
    /**
     * Stored by name to match the valueOf lookup in reloadPreferences; printerType must not be
     * null.
     */
    public void setPrinterType(PrinterType printerType)
    {
        this.mPrinterType = printerType;
        mPref.edit().putString(PREF_PRINTER_TYPE, mPrinterType.name()).commit();
    }
    
    public String getPaymentDevice()
    {
        return mPaymentDevice;
    }

    public void setPaymentDevice(String paymentDevice)
    {
        this.mPaymentDevice = paymentDevice;
        mPref.edit().putString(PREF_PAYMENT_DEVICE, mPaymentDevice).commit();
    }

    public String getRooflight()
    {
        return mRooflight;
    }

    /**
     * Writes the argument, which is the value just assigned to the field.
     */
    public void setRooflight(String rooflight)
    {
        this.mRooflight = rooflight;
        mPref.edit().putString(PREF_ROOFLIGHT, rooflight).commit();
    }

    public String getStatusProvider()
    {
        return mStatusProvider;
    }

    public void setStatusProvider(String statusProvider)
    {
        this.mStatusProvider = statusProvider;
        mPref.edit().putString(PREF_STATUS_PROVIDER, statusProvider).commit();
    }
    
    public static final String PREF_CALIBRATION_DATE = "calibration_date";
    public static final String PREF_CALIBRATION_NUMBER = "calibration_number";
    public static final String PREF_CALIBRATION_FACTOR = "calibration_factor";
    private long mCalibrationDate;
    private String mCalibrationNumber;
    private BigDecimal mCalibrationFactor;
    
    public long getCalibrationDate()
    {
        return mCalibrationDate;
    }
    
    /**
     * Saved as a long; the reload's default of 0 is what a never-set date reads as.
     */
    public void setCalibrationDate(long date)
    {
        this.mCalibrationDate = date;
        mPref.edit().putLong(PREF_CALIBRATION_DATE, mCalibrationDate).commit();
    }
    
    public String getCalibrationNumber()
    {
        return mCalibrationNumber;
    }
    
    public void setCalibrationNumber(String number)
    {
        this.mCalibrationNumber = number;
        mPref.edit().putString(PREF_CALIBRATION_NUMBER, mCalibrationNumber).commit();
    }
    
    public BigDecimal getCalibrationFactor()
    {
        return mCalibrationFactor;
    }
    
    /**
     * toString gives a string that BigDecimal(String) in the reload parses back to the same value
     * and scale; factor must not be null.
     */
    public void setCalibrationFactor(BigDecimal factor)
    {
        this.mCalibrationFactor = factor;
        mPref.edit().putString(PREF_CALIBRATION_FACTOR, mCalibrationFactor.toString()).commit();
    }
    
    public static final String PREF_LOCALE = "locale";
    private String mLocale;
    
    public String getLocale()
    {
        return mLocale;
    }
    
    /**
     * For a null locale the ternary writes null, and putString with null removes the key, so the
     * next reload yields null. Otherwise the field, equal to the argument, is written.
     */
    public void setLocale(String locale)
    {
        this.mLocale = locale;
        mPref.edit().putString(PREF_LOCALE, locale == null ? null : mLocale).commit();
    }
    
    public static final String PREF_SIGNATURE_DISABLED = "signature_disabled";
    public static final String PREF_OFFER_ACCEPT_TYPE = "offer_accept_type";
    public static final String PREF_PRINT_DRIVER_COPY = "print_driver_copy";
    public static final String PREF_CARD_READER = "card_reader";
    public static final String PREF_CARD_READER_CONFIG = "card_reader_config";
    private boolean mSignatureDisabled;
    private AcceptType mOfferAcceptType;
    private boolean mPrintDriverCopy;
    private CardReader mCardReader;
    private Map<String, String> mCardReaderConfig;
    
    public boolean getSignatureDisabled()
    {
        return mSignatureDisabled;
    }
    
    public void setSignatureDisabled(boolean disabled)
    {
        this.mSignatureDisabled = disabled;
        mPref.edit().putBoolean(PREF_SIGNATURE_DISABLED, mSignatureDisabled).commit();
    }
    
    public AcceptType getOfferAcceptType()
    {
        return mOfferAcceptType;
    }
    
    /**
     * Stored as the ordinal and looked up by index in reloadPreferences; offerAcceptType must not
     * be null.
     */
    public void setOfferAcceptType(AcceptType offerAcceptType)
    {
        this.mOfferAcceptType = offerAcceptType;
        mPref.edit().putInt(PREF_OFFER_ACCEPT_TYPE, mOfferAcceptType.ordinal()).commit();
    }
    
    public boolean getPrintDriverCopy()
    {
        return mPrintDriverCopy;
    }
    
    public void setPrintDriverCopy(boolean printDriverCopy)
    {
        this.mPrintDriverCopy = printDriverCopy;
        mPref.edit().putBoolean(PREF_PRINT_DRIVER_COPY, mPrintDriverCopy).commit();
    }
    
    public CardReader getCardReader()
    {
        return mCardReader;
    }
    
    /**
     * Same ordinal storage as the offer accept type; cardReader must not be null.
     */
    public void setCardReader(CardReader cardReader)
    {
        this.mCardReader = cardReader;
        mPref.edit().putInt(PREF_CARD_READER, mCardReader.ordinal()).commit();
    }
    
    /**
     * Returns the cached map itself. Edits to it are not saved until the map is passed to
     * setCardReaderDevice, and a later reload replaces the field with a freshly parsed map.
     */
    public Map<String, String> getCardReaderConfig()
    {
        return mCardReaderConfig;
    }
    
    /**
     * Serialises the map as a JSON object string, the format reloadPreferences parses; a null map
     * removes the key, so a reload sets the field to null. If the commit triggers a reload, the
     * field ends up holding a newly parsed map rather than the argument.
     */
    public void setCardReaderDevice(Map<String, String> cardReaderDevice)
    {
        this.mCardReaderConfig = cardReaderDevice;
        mPref.edit().putString(PREF_CARD_READER_CONFIG, mCardReaderConfig == null ? null : new JSONObject(mCardReaderConfig).toString()).commit();
    }
}
