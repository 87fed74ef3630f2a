/*
 * Process-wide client for the driver backend: most request methods pack their arguments into a
 * Request carrying the driver id and session token, and ConnectionManager sends it. Requests built
 * through callAPI and callPostAPI also carry the GPS fix and meter prices from getSyncParams.
 * Their replies come back through static nested runnables to APIResponse, which parses them and
 * lets processResponse update driver status and authentication under a lock before running the
 * caller's callback. Login runs a chain of callbacks and a background task that stores the session
 * and refreshes zones, maps or the app. StartSync polls the driver record on its own thread until
 * logout or stop, and initialize must run first.
 */
package com.belroNex.API;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belroNex.API.Entities.Account;
import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Apn;
import com.belroNex.API.Entities.Area;
import com.belroNex.API.Entities.Auth;
import com.belroNex.API.Entities.BaseMessage;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingArchive;
import com.belroNex.API.Entities.CalculatePayment;
import com.belroNex.API.Entities.Calibration;
import com.belroNex.API.Entities.Callqueue;
import com.belroNex.API.Entities.CardoneAuthorize;
import com.belroNex.API.Entities.CardoneStatus;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Comment;
import com.belroNex.API.Entities.CreditcardPayment;
import com.belroNex.API.Entities.DestinationRequest;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.Earning;
import com.belroNex.API.Entities.Message;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.PaymentDevice;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Receipt;
import com.belroNex.API.Entities.Report;
import com.belroNex.API.Entities.Route;
import com.belroNex.API.Entities.Tariff;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.Entities.Zone;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Driver.OdometerDistance;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Driver.belroNexService;
import com.belroNex.DriverMC.R;
import com.belroNex.Net.ConnectionManager;
import com.belroNex.Net.Request;
import com.belroNex.Net.RequestRunnable;
import com.belroNex.Pubsub.DriverSync.DriverSync;
import com.belroNex.Pubsub.sync.BookingChannel;
import com.belroNex.Pubsub.sync.ChannelManager;
import android.util.Base64;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PathUtil;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;
import com.belroNex.domain.payment.FareSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {

	/**
	 * Size of the chunks downloadNewVersion copies from the download stream into the APK file.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Created lazily by getInstance and set back to null by stop, so the first getInstance after a
	 * stop hands out a fresh object that has to be initialized again.
	 */
	private static API mInstance = null;

	/**
	 * Set by initialize; when it is null the IMEI lookup there is skipped and downloadNewVersion
	 * does nothing at all.
	 */
	private Context mContext;

	/**
	 * Supplies the GPS object that getSyncParams, streetJob and spoofingCheck read directly, so
	 * initialize must have set it before any request goes through callAPI or callPostAPI; stop
	 * sets it to null.
	 */
	private belroNexService mBackgoundService;

	/**
	 * The activity used for loaders, dialogs, string resources and runOnUiThread; set by
	 * setApplication and dropped by clear. loadZonesResponse and the error branch of
	 * zonesBoundsResponse dereference it directly, so it must stay set while a login is in flight.
	 */
	private belroNexActivity mService;

	/**
	 * The post-login task started by executeTask, which detaches and cancels the previous one
	 * before replacing it.
	 */
	LoginTask mLoginTask;

	/**
	 * Identity of the running poll thread: SyncProc keeps looping only while this field equals the
	 * current thread, so assigning null (in sync, logout or stop) or a new thread makes the old
	 * loop finish its current pass and exit.
	 */
	private SyncThread syncThread;

	/**
	 * Turns true only at the end of LoginResponseCheckMessage; Login, AdminLogin, an IP change in
	 * updateAPI, error codes 102 and 103 in processResponse, logout and stop clear it. The status
	 * helpers send nothing and sync logs out while it is false.
	 */
	private boolean mAuthenticated = false;

	private belroNexDriverPreference mPreferences;

	/**
	 * Copied from the Auth reply of a successful login and set to empty strings by logout;
	 * mVehicleRef and mDriverName below follow the same rule.
	 */
	private String mDriverRef;

	private String mVehicleRef;

	private String mDriverName;

	/**
	 * Session token put on every request built in this class; initialize loads it from preferences
	 * and saveConfig replaces it, writing preferences only when it changed.
	 */
	private String mToken = "";

	/**
	 * Driver id used both as a request field and inside paths such as "drivers/<id>/offers";
	 * loaded from preferences in initialize and updated by saveConfig. The vehicle id on the next
	 * line is set only by saveConfig and lives only in memory.
	 */
	private int mDriverID = 0;
	private int mVehicleID = 0;

	/**
	 * Last pushed IP seen by updateAPI, kept only to detect a change between two logins.
	 */
	private String mIP = null;

	/**
	 * Replaced by processResponse from any Driver reply; it decides whether SyncProc uses the
	 * offline delay and whether getSyncParams sends meter prices. Starts as Offline.
	 */
	private DriverStatus mDriverStatus = DriverStatus.Offline;

	/**
	 * Offline reason taken from the same Driver reply as mDriverStatus.
	 */
	private DriverStatusOfflineReason mDriverStatusReason = DriverStatusOfflineReason.Unknown;

	/**
	 * Set true by StartSync when it creates a poll thread and false by logout and stop; SyncProc,
	 * the logout branch of sync and setPaused test it.
	 */
	public boolean mStarted;

	/**
	 * A copy-on-write list, so performAction can walk it on a network thread while listeners are
	 * added or removed elsewhere; each walk sees a snapshot.
	 */
	private List<IAPIListener> mListeners = new CopyOnWriteArrayList<IAPIListener>();

	/**
	 * Runnables run by performStart on every StartSync call, whether or not a poll thread is
	 * created.
	 */
	private List<Runnable> mStartListeners = new LinkedList<Runnable>();

	/**
	 * Integer form of the version string from getIntVersion; isAvailableANewVersion compares it
	 * with the pushed version.
	 */
	private int mVersion = 1;

	/**
	 * Holds "<version>-<versionCode>", sent as codebase_version on login; version "2.1.10" with
	 * code 57 gives "2.1.10-57".
	 */
	private String mVersionCode = "";

	private String mStringVersion = "";

	private String mStringVersionCode = "";

	/**
	 * Meter amounts last given to updatePricing; getSyncParams attaches them to requests only
	 * while the driver is Booked and the fare is not zero.
	 */
	private double mCurrentFare;
	private double mCurrentExtras;
	private double mCurrentWaitPrice;
	private double mCurrentTip;
	private double mCurrentTolls;
	/**
	 * Latest server timestamp, only ever raised by login and sync replies; together with
	 * mCurrentLocalTime, taken when a sync request is sent, it gives getCurrentTime its clock
	 * offset.
	 */
	private long mCurrentServerTime;
	private long mCurrentLocalTime;

	/**
	 * The driver-sync subscriber built by StartPubnubSubscription; StopPubnubSubscription stops it
	 * and stop drops the reference.
	 */
	private DriverSync mDriverSync;

	/**
	 * Serializes processResponse, which runs on network callback threads and on the thread started
	 * by backupModeRequest.
	 */
	private final ReentrantLock mLockSync = new ReentrantLock();

	/**
	 * While true, SyncProc keeps its timing loop but sends no sync request; setPaused(false) also
	 * restarts a dead poll thread.
	 */
	private boolean mPaused = false;

	/**
	 * Captured from PushedConfig.getInstance() when this object is built and set to null by stop;
	 * the login path reads the IP and version from it and SyncProc reads its delays.
	 */
	private PushedConfig mConfig = PushedConfig.getInstance();

	/**
	 * Protected so that instances come from getInstance.
	 */
	protected API() {
	}

	/**
	 * Creates the instance on first use; after stop it creates a new, uninitialized one.
	 */
	public static API getInstance() {
		if (mInstance == null) {
            System.out.println("API instance @@@@@@@@@@@@@@@@");
			mInstance = new API();
		}
		return mInstance;
	}

	public int getDriverId() {
		return mDriverID;
	}

	public int getVehicleId() {
		return mVehicleID;
	}

	/**
	 * Also hands the activity to ConnectionManager, so both layers use the same UI host.
	 */
	public void setApplication(belroNexActivity service) {
		mService = service;
		ConnectionManager.getInstance().setApplication(service);
	}

	/**
	 * Must run before any request: it fixes the version fields, loads the driver id and token from
	 * preferences and gives ApiUtils the IMEI. The device id is read only when READ_PHONE_STATE is
	 * granted; any exception there is printed and the IMEI already stored in preferences is used.
	 * A version that getIntVersion cannot parse throws NumberFormatException out of this method
	 * before the preferences are set.
	 */
	public void initialize(belroNexService backgroundService, Context context, belroNexDriverPreference preferences, String version, int versionCode) {
		mContext = context;
		mStringVersion = version;
		mStringVersionCode = String.valueOf(versionCode);
		mVersion = getIntVersion(version);
		mVersionCode = version + "-" + String.valueOf(versionCode);
		mPreferences = preferences;
		mBackgoundService = backgroundService;

		mDriverID = mPreferences.getDriverId();

		if (mContext != null) {
			try {
				TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
                if (ActivityCompat.checkSelfPermission( mContext, android.Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED) {
					mPreferences.setIMEI(telephonyManager.getDeviceId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Runs whether or not the lookup above succeeded, so ApiUtils gets whatever IMEI
		// preferences hold, possibly one saved on an earlier start.
		ApiUtils.setIMEI(mPreferences.getIMEI());

		mToken = mPreferences.getToken();
	}

	/**
	 * Shortest GET form: cache on, no listener dispatch, JSON.
	 */
	@SuppressWarnings("unchecked")
	private <E> void callAPI(final Request request, final ResponseRunnable<E> responseCallback, Class<E> type, final int loader, boolean showRetry) {
		callAPI(request, responseCallback, type, true, false, loader, showRetry, null, Constants.API_FORMAT_JSON);
	}

	/**
	 * The argument named preProcess becomes performAction in the full form, so it decides whether
	 * listeners are notified; cache is on, no loader is shown and the format is JSON.
	 */
	@SuppressWarnings("unchecked")
	private <E> void callAPI(final Request request, final ResponseRunnable<E> responseCallback, final Class<E> type, boolean preProcess, boolean showRetry) {
		callAPI(request, responseCallback, type, true, preProcess, 0, showRetry, null, Constants.API_FORMAT_JSON);
	}

	/**
	 * Like the first form but with a caller-chosen format; zones, zonesBids and zone pass CSV
	 * through it.
	 */
	@SuppressWarnings("unchecked")
	private <E> void callAPI(final Request request, final ResponseRunnable<E> responseCallback, final Class<E> type, final int loader, boolean showRetry, int format) {
		callAPI(request, responseCallback, type, true, false, loader, showRetry, null, format);
	}

	/**
	 * Adds the non-download default before reaching the full form.
	 */
	@SuppressWarnings({"unchecked" })
	private <E> void callAPI(final Request request, final ResponseRunnable<E> responseCallback, final Class<E> type, boolean cache, boolean performAction, final int loader, boolean showRetry, String description, int format) {
		callAPI(request, responseCallback, type, cache, performAction, loader, showRetry, description, false, format);
	}

	/**
	 * Every GET ends here: the loader is shown first (only for a positive id with an activity
	 * present), the format and the current sync parameters are attached, and APIResponseRunnable
	 * routes the body back into APIResponse with the same type, loader, format and request.
	 */
	@SuppressWarnings({"unchecked", "rawtypes" })
	private <E> void callAPI(final Request request, final ResponseRunnable<E> responseCallback, final Class<E> type, final boolean cache, final boolean performAction, final int loader, boolean showRetry, String description, boolean downloadMode, int format) {
		if (loader > 0 && mService != null) {
			mService.showLoader(loader);
		}
		request.setFormat(format);
		request.setSyncParams(getSyncParams());
		ConnectionManager.getInstance().get(request, cache, showRetry, description, downloadMode, new APIResponseRunnable(this, responseCallback, type, performAction, loader, format, request));
	}

	/**
	 * Only stores the amounts; they reach the server inside the sync parameters of later requests.
	 */
	public void updatePricing(double fare, double extras, double waitPrice, double tip, double tolls) {
		mCurrentFare = fare;
		mCurrentExtras = extras;
		mCurrentWaitPrice = waitPrice;
		mCurrentTip = tip;
		mCurrentTolls = tolls;
	}

	/**
	 * Posted to the UI thread by checkMessage so the dialog is built there; it keeps API through a
	 * weak reference, and finalize drops its references.
	 */
	@SuppressWarnings("rawtypes")
	static class CheckMessageRunnable<E> implements Runnable {
		protected WeakReference<API> mParent;

		APIResponse<E> resp;
		boolean calcel;
		ObjectRunnable<Boolean> runnable;

		public CheckMessageRunnable(API parent, APIResponse<E> resp, boolean calcel, ObjectRunnable<Boolean> runnable) {
			mParent = new WeakReference<API>(parent);
			this.resp = resp;
			this.calcel = calcel;
			this.runnable = runnable;
		}

		@Override
		public void run() {
			mParent.get().checkMessageUI(resp, calcel, runnable);
		}

		@Override
		protected void finalize() throws Throwable {
			if (mParent != null)mParent.clear();
			mParent = null;
			resp = null;
			runnable = null;
			super.finalize();
		}

	}

	/**
	 * Shows a non-cancelable dialog with the server's title, or the generic one, and the
	 * description. OK reports TRUE to runnable; a Cancel button reporting FALSE exists only when
	 * calcel is true. If building or showing the dialog throws, the exception is printed and
	 * runnable gets no answer.
	 */
	private <E> void checkMessageUI(APIResponse<E> resp, boolean calcel, final ObjectRunnable<Boolean> runnable) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(mService).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).setTitle(resp.getMessageTitle() != null ? resp.getMessageTitle() : mService.getString(R.string.general_message_title)).setMessage(resp.getMessageDescription()).setPositiveButton(R.string.general_message_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (runnable != null) {
						runnable.run(Boolean.TRUE);
					}
				}
			});
			if (calcel) {
				alert.setNegativeButton(R.string.general_message_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (runnable != null) {
							runnable.run(Boolean.FALSE);
						}
					}
				});
			}
			alert.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A dialog is posted only when there is an activity and a non-empty message description;
	 * otherwise runnable, if any, gets true at once on the calling thread, which is how a login
	 * with no server message goes straight on.
	 */
	private <E> void checkMessage(final APIResponse<E> resp, final boolean calcel, final ObjectRunnable<Boolean> runnable) {
		if (resp != null && mService != null && resp.getMessageDescription() != null && resp.getMessageDescription().length() > 0) {
			mService.runOnUiThread(new CheckMessageRunnable<E>(this, resp, calcel, runnable));
		} else {
			if (runnable != null) {
				runnable.run(true);
			}
		}
	}

	/**
	 * Short POST form with no description, no download mode and JSON.
	 */
	@SuppressWarnings({"unchecked" })
	private <E> void callPostAPI(Request request, ResponseRunnable<E> responseCallback, Class<E> type, boolean preProcess, boolean showRetry, int loader) {
		callPostAPI(request, responseCallback, type, preProcess, showRetry, loader, null, false, Constants.API_FORMAT_JSON);
	}

	/**
	 * Adds a description string to the short form.
	 */
	@SuppressWarnings({"unchecked" })
	private <E> void callPostAPI(Request request, ResponseRunnable<E> responseCallback, Class<E> type, boolean preProcess, boolean showRetry, String description, int loader) {
		callPostAPI(request, responseCallback, type, preProcess, showRetry, loader, description, false, Constants.API_FORMAT_JSON);
	}

	/**
	 * Adds download mode to the described form.
	 */
	@SuppressWarnings({"unchecked" })
	private <E> void callPostAPI(Request request, ResponseRunnable<E> responseCallback, Class<E> type, boolean preProcess, boolean showRetry, String description, boolean downloadMode, int loader) {
		callPostAPI(request, responseCallback, type, preProcess, showRetry, loader, description, downloadMode, Constants.API_FORMAT_JSON);
	}

	/**
	 * All POSTs end here. The argument named showRetry is what APIResponseRunnable receives as its
	 * process flag, so it decides whether listeners are notified; ConnectionManager.post itself
	 * gets preProcess and a fixed true. Sync parameters are attached as for GETs.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <E> void callPostAPI(Request request, ResponseRunnable<E> responseCallback, Class<E> type, boolean preProcess, boolean showRetry, int loader, String description, boolean downloadMode, int format) {
		if (loader > 0 && mService != null) {
			mService.showLoader(loader);
		}
		request.setFormat(format);
		request.setSyncParams(getSyncParams());
		ConnectionManager.getInstance().post(request, preProcess, true, description, downloadMode, new APIResponseRunnable(this, responseCallback, type, showRetry, loader, format, request));
	}

	/**
	 * Turns one raw reply into an APIResponse and routes it. A null or empty body leaves resp
	 * null, so processResponse is skipped and the callback gets null.
	 */
	private <E> void APIResponse(String response, final ResponseRunnable<E> responseCallback, Class<E> type, boolean performAction, int loader, int mode, Request request) throws JSONException, IOException {
		APIResponse<E> resp = null;
		if (response != null && response.length() > 0) {
			resp = new APIResponse<E>();
			// mode 0 is JSON, mode 1 is CSV
			if (mode == Constants.API_FORMAT_JSON || response.startsWith("{")) {
				// Also reached for CSV requests whose body starts with "{", so a JSON reply to a
				// CSV request is still parsed as JSON.
				resp.fromJSON(response, type);
			} else if (mode == Constants.API_FORMAT_CSV) {
				resp.fromCSV(response, type);
			}
		}
		if (resp != null) {
			// Runs before the callback so the driver status and authentication flag are already
			// updated when the caller sees the reply.
			resp.setRequest(request);
			processResponse(resp, performAction);
		}
		if (responseCallback != null) {
			responseCallback.run(resp);
		}
		if (loader > 0 && mService != null) {
			mService.hideLoader();
		}
		// Any message description in the reply is then shown in a dialog with OK only; a null resp
		// shows nothing.
		checkMessage(resp, false, null);
	}

	/**
	 * Posts the driver credentials to "auth" through ConnectionManager.request directly, so this
	 * request carries no sync parameters and its reply goes to LoginResponse rather than
	 * APIResponse. Authentication is cleared first and stays false until the post-login steps
	 * finish. The vehicle ref is sent only when non-empty.
	 */
	@SuppressWarnings({"unchecked"})
	public void Login(final String user, final String password, final String vehicle, final String companyPassword, final int companyId, final boolean downloadUpdates, final int loader, final ResponseRunnable<Auth> responseCallback) {
		if (loader > 0 && mService != null) {
			mService.showLoader(loader);
		}
		mAuthenticated = false;
		Request request = new Request("auth", 0, null, true);
		request.addPostParam("auth_type", "driver");
		request.addPostParam("auth_id", user);
		request.addPostParam("password", password);
		if (vehicle != null&&vehicle.length()>0) {
			request.addPostParam("vehicle_ref", vehicle);
		}
		request.addPostParam("client_api_key", Driverauth.getInstance().getAppKey());
		request.addPostParam("imei", ApiUtils.getIMEIFromPhoneSystem());
		request.addPostParam("codebase_version", mVersionCode);
		request.addPostParam("cp", companyPassword);
		request.addPostParam("ce", String.valueOf(companyId));
		JSONObject info = new JSONObject();
		try {
			// Device description sent as one JSON string under "device"; if building it throws,
			// the field is left out and the login still goes ahead.
			info.put("system", "android");
			info.put("version", Integer.toString(Build.VERSION.SDK_INT));
			info.put("device", Build.DEVICE);
			info.put("product", Build.PRODUCT);
			info.put("model", Build.MODEL);
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("brand", Build.BRAND);
			info.put("display", Build.DISPLAY);
			request.addPostParam("device", info.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// LoginResponse bundles the credentials and callback so later steps of the chain can save
		// them and answer the caller.
		ConnectionManager.getInstance().request(new RequestRunnable(true, request, true, true, null, false, new LoginResponseRunnable(this, new LoginResponse(user, password, vehicle, downloadUpdates, loader, responseCallback))));
	}

	/**
	 * The amount goes out as the float's decimal string, so 12.5f becomes "12.5"; download mode is
	 * on and listeners are not notified.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void cardOnePayment(int bookingId, float amount, String cardNumber, final int loader, ResponseRunnable<CardoneAuthorize> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("booking_id", String.valueOf(bookingId));
		params.put("amount", String.valueOf(amount));
		params.put("card_number", cardNumber);
		callPostAPI(new Request("cardone/authorize", mDriverID, 0, mToken, true, null, params), responseCallback, CardoneAuthorize.class, false, false, null, true, loader);
	}

	/**
	 * Same card provider, with only the booking id as parameter.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void cardOneStatus(int bookingId, final int loader, ResponseRunnable<CardoneStatus> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("booking_id", String.valueOf(bookingId));
		callPostAPI(new Request("cardone/status", mDriverID, params, mDriverID, mToken, false), responseCallback, CardoneStatus.class, false, false, null, true, loader);
	}

	/**
	 * Requests one page of at most 50 zones changed after etag, ordered by id. With offset 100 and
	 * etag 1200 the query is where "updated;gt1200" and limit "50,100".
	 */
	private void loadZones(int offset, int etag, final ObjectRunnable<String> runnable) {
		zonesBounds(offset, 50, 0, new LoadZonesResponseRunnable(this, offset, etag, runnable), "updated;gt" + String.valueOf(etag), "id;asc");
	}

	/**
	 * Carries offset, etag and the final runnable across one page request so zonesBoundsResponse
	 * can ask for the next page.
	 */
	static class LoadZonesResponseRunnable extends WeakResponseRunnable<Zone[], API> {
		int offset;
		int etag;
		ObjectRunnable<String> runnable;
		public LoadZonesResponseRunnable(API parent, int offset, int etag, ObjectRunnable<String> runnable) {
			super(parent);
			this.etag = etag;
			this.offset = offset;
			this.runnable = runnable;
		}
		@Override
		public void run(APIResponse<Zone[]> data) {
			mParent.get().zonesBoundsResponse(data, offset, etag, runnable);
		}

	}

	/**
	 * Login context passed along the asynchronous chain; auth is filled in by LoginResponse once
	 * the server accepts the credentials.
	 */
	static class LoginResponse {
		String user;
		String password;
		String vehicle;
		boolean downloadUpdates;
		int loader;
		ResponseRunnable<Auth> responseCallback;
		APIResponse<Auth> auth;
		public LoginResponse(String user, String password, String vehicle, boolean downloadUpdates, int loader, ResponseRunnable<Auth> responseCallback) {
			this.user = user;
			this.password = password;
			this.vehicle = vehicle;
			this.downloadUpdates = downloadUpdates;
			this.loader = loader;
			this.responseCallback = responseCallback;
		}
	}

    /**
     * Stores each page and its ETag. A page of exactly 50 zones triggers the next page at offset +
     * 50 with the original etag filter; anything shorter ends the chain with runnable(null). For
     * exactly 100 changed zones this makes three requests: 50 zones, 50 zones, then an empty page
     * that ends it. A failed reply ends it with the update-error string.
     */
    public void zonesBoundsResponse(APIResponse<Zone[]> resp, final int offset, final int ETag, final ObjectRunnable<String> runnable) {
        if (resp != null && resp.succeded()) {
            if (resp != null && resp.getResponse() != null) {
                belroNexDatabase.getInstance().updateZones(resp.getResponse());
                mPreferences.setZonesEtag(resp.getETAG());
                if (resp.getResponse().length == 50) {
                    loadZones(offset + 50, ETag, runnable);
                    return;
                }
            }
            if (runnable != null) {
                runnable.run(null);
            }
        } else if (runnable != null) {
            runnable.run(mService.getString(R.string.login_updatezones_error));
        }
    }


	/**
	 * Last step of zone loading during login; forwards the error string, or null on success, to
	 * loadZonesResponse.
	 */
	static class LoadZonesRunnable implements ObjectRunnable<String> {

		protected WeakReference<API> mParent;

		LoginResponse login;

		public LoadZonesRunnable(API parent, LoginResponse login) {
			mParent = new WeakReference<API>(parent);
			this.login = login;
		}

		@Override
		public void run(String error) {
			mParent.get().loadZonesResponse(error, login);
		}

		@Override
		protected void finalize() throws Throwable {
			if (mParent != null)mParent.clear();
			mParent = null;
			login = null;
			super.finalize();
		}

	}

	/**
	 * An error becomes an error reply with code 101 for the login caller; success reloads zones
	 * into the activity and delivers the saved Auth reply. The loader is hidden in both cases,
	 * which needs mService.
	 */
	public void loadZonesResponse(String error, LoginResponse login) {
		if (error != null) {
			if (login.responseCallback != null) {
				login.responseCallback.run(new APIResponse<Auth>().getErrorResponse(error, 101));
			}
		} else {
			belroNexActivity.getZones();
			if (login.responseCallback != null) {
				login.responseCallback.run(login.auth);
			}
		}
		mService.hideLoader();
	}

	/**
	 * Routes the raw login body back into LoginResponse.
	 */
	static class LoginResponseRunnable extends com.belroNex.Net.ResponseRunnable<API> {

		LoginResponse login;

		public LoginResponseRunnable(API parent, LoginResponse login) {
			super(parent);
			this.login = login;
		}

		@Override
		public void run(String response) throws JSONException {
			mParent.get().LoginResponse(response, login);
		}

	}

	/**
	 * Handles the raw login reply; a null or empty body or the text "false" in any case counts as
	 * no reply.
	 */
	private void LoginResponse(String response, final LoginResponse loginF) throws JSONException {

		APIResponse<Auth> resp = null;

		if (response != null && response.length() > 0 && (response.compareToIgnoreCase("false") != 0)) {
			resp = new APIResponse<Auth>();
			resp.fromJSON(response, Auth.class);
		}

		if (resp != null && resp.getActionSuccess()) {
			// Server time only moves forward here.
			if (resp.getResponse() != null && mCurrentServerTime < resp.getResponse().getTimestamp()) {
				mCurrentServerTime = resp.getResponse().getTimestamp();
			}

			// GPS starts on the UI thread for any successful reply, even one without a token.
			mService.runOnUiThread(new Runnable() {
				public void run() {
					mService.startGPS();
				}
			});

			Auth auth = resp.getResponse();

			// Only a reply with a non-empty token continues the login; every other reply goes
			// straight to the caller below.
			if (auth != null && auth.getToken() != null && auth.getToken().length() > 0) {
				System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@SETTING DRIVER REF");
				PushedConfig.getInstance().initialize(mService, auth);
				mDriverRef = auth.getDriverRef();
				mVehicleRef = auth.getVehicleRef();
				mDriverName = auth.getDriverName();
				// The loader is hidden while the server message may be on screen;
				// LoginResponseCheckMessage shows it again.
				if (loginF.loader > 0 && mService != null) {
					mService.hideLoader();
				}
				loginF.auth = resp;
				// The message dialog offers Cancel here, so the driver can abandon the login; with
				// no message, LoginResponseCheckMessageRunnable gets true at once.
				checkMessage(resp, true, new LoginResponseCheckMessageRunnable(this, loginF));
				return;
			}
		}
		// Failure path: the caller gets the parsed reply, or null when there was none.
		if (loginF.responseCallback != null) {
			loginF.responseCallback.run(resp);
		}
		if (loginF.loader > 0 && mService != null) {
			mService.hideLoader();
		}

	}

	/**
	 * Receives the driver's answer to the login message: declining gives the caller null and hides
	 * the loader, accepting starts the post-login task.
	 */
	static class LoginResponseCheckMessageRunnable implements ObjectRunnable<Boolean> {

		protected WeakReference<API> mParent;

		LoginResponse login;

		public LoginResponseCheckMessageRunnable(API parent, LoginResponse login) {
			mParent = new WeakReference<API>(parent);
			this.login = login;
		}

		@Override
		public void run(Boolean accepted) {
			if (!accepted) {
				if (login.responseCallback != null) {
					login.responseCallback.run(null);
				}
				if (login.loader > 0 && mParent.get().mService != null) {
					mParent.get().mService.hideLoader();
				}
			} else {
				mParent.get().executeTask(login);
			}
		}

		@Override
		protected void finalize() throws Throwable {
			if (mParent != null)mParent.clear();
			mParent = null;
			login = null;
			super.finalize();
		}

	}

	/**
	 * Runs on the LoginTask background thread. It applies the server's reset flags, stores session
	 * and credentials, restores card fields, marks the session authenticated and ends in either an
	 * app download or map and zone loading.
	 */
	private void LoginResponseCheckMessage(final LoginResponse loginF) {
		if (loginF.loader > 0 && mService != null) {
			mService.showLoader(loginF.loader);
		}
		// A zone reset stores ETag 0 and deletes local zones, so mapDownload later reloads every
		// zone when zone control is on and the server ETag is not 0.
		if (loginF.auth.getResponse().getResetZones()) {
			mPreferences.setZonesEtag(0);
			belroNexDatabase.getInstance().deleteZones();
		}
		// A company reset re-runs AdminLogin with the stored host and company credentials and then
		// resetApp; the method returns before saving anything, so the session stays
		// unauthenticated.
		if (loginF.auth.getResponse().getReset()) {
			AdminLogin(mPreferences.getApiHost(), mPreferences.getCompanyId(), mPreferences.getComapnyPassword(), 0, new WeakResponseRunnable<Driverauth, API>(this) {
				@Override
				public void run(APIResponse<Driverauth> data) {
					mParent.get().resetApp(data, loginF);
				}
			});
			return;
		}
		// Reached only without a reset; stores token and ids, then the credentials used for this
		// login.
		saveConfig(loginF.auth.getResponse().getToken(), loginF.auth.getResponse().getID(), loginF.auth.getResponse().getVehicleID());
		saveCredentials(loginF.user, loginF.password, loginF.vehicle);
		// An IP in the pushed config goes to updateAPI, which clears authentication only when it
		// differs from the last one seen; the flag is set again a few lines below.
		if (mConfig != null && mConfig.getIP() != null && mConfig.getIP().length() > 0) {
			updateAPI();
		}
		if (ClientConfig.getInstance().hasCard()) {
			// Stored card fields are reused only when provider type and ETag match the pushed card
			// config and the stored JSON is non-empty; otherwise the pushed fields are saved. A
			// stored string that fails to parse is printed and ignored.
			if (ClientConfig.getInstance().getCard().getType().equalsIgnoreCase(mPreferences.getCardProvider()) && mPreferences.getCardEtag() == ClientConfig.getInstance().getCard().getEtag() && mPreferences.getCardFields() != null && mPreferences.getCardFields().length() > 0) {
				try {
					ClientConfig.getInstance().getCard().setFields(new JSONArray(mPreferences.getCardFields()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mPreferences.setCardFields(ClientConfig.getInstance().getCard().getFieldsString());
			}
			// Provider and ETag are saved in both cases so the next login can compare against
			// them.
			mPreferences.setCardProvider(ClientConfig.getInstance().getCard().getType());
			mPreferences.setCardEtag(ClientConfig.getInstance().getCard().getEtag());
		}
		// Set before maps, zones or the app update finish, so sync may already run during those
		// steps.
		mAuthenticated = true;
		// Downloads the app when the pushed version differs at all from mVersion; the download
		// runs on its own thread after storageInit.
		if (loginF.downloadUpdates && isAvailableANewVersion(mConfig.getVersion())) {
			mService.storageInit(new WeakRunnable<API>(this,loginF){
				@Override
				public void run() {
					new Thread(new WeakRunnable<API>(mParent.get(),mData){
						@Override
						public void run() {
							mParent.get().downloadNewVersion(mParent.get().mConfig.getVersion(), (LoginResponse)mData);			
						}}
							).start();
				}
			});
		} else {
			mService.storageInit(new WeakRunnable<API>(this, loginF) {
				public void run() {
					mParent.get().mapDownload((LoginResponse) mData);
				}
			});
		}

	}

	/**
	 * Queues and starts the map archive for this client id, then decides on zones. Zones are
	 * fetched only when zone control is on, the server ETag differs from the stored one and the
	 * connection is not in backup mode; otherwise the caller gets the saved Auth reply at once.
	 */
	private void mapDownload(LoginResponse loginF) {
		// guardar mapas
        mService.MapDownloader().addUrl(String.format("https://assets.example/maps/%d.zip", Driverauth.getInstance().getClientId()));
        mService.MapDownloader().start();
		if (ClientConfig.getInstance().getControlZones() && loginF.auth.getResponse().getZonesEtag() != mPreferences.getZonesEtag() && !ConnectionManager.getInstance().isBackupMode()) {
			System.out.println("START GETTING ZONES");
			// Loading starts at offset 0 from the stored ETag, so only zones updated after it are
			// fetched.
			loadZones(0, mPreferences.getZonesEtag(), new LoadZonesRunnable(this, loginF));
		} else {
			belroNexActivity.getZones();
			if (loginF.responseCallback != null) {
				loginF.responseCallback.run(loginF.auth);
			}
			if (loginF.loader > 0 && mService != null) {
				mService.hideLoader();
			}
		}
	}

	/**
	 * The previous task is detached and cancelled before the new one starts; cancellation only
	 * takes effect between LoginResponse items in doInBackground.
	 */
	public void executeTask(LoginResponse loginF) {
		if (mLoginTask != null) {
			mLoginTask.clear();
			mLoginTask.cancel(true);
		}
		mLoginTask = new LoginTask(this);
		mLoginTask.execute(loginF);
	}

	/**
	 * Ends a login that hit a company reset: calls downloadLogo with null, passes the caller a
	 * fresh APIResponse after calling getErrorResponse on it with the reset_company text and code
	 * 101, and asks the activity for authentication again. The Driverauth reply is not read.
	 */
	protected void resetApp(APIResponse<Driverauth> response, LoginResponse login) {
		if (mService != null) {
			mService.downloadLogo(null);

			APIResponse<Auth> loginResponse = new APIResponse<Auth>();

			loginResponse.getErrorResponse(mService.getString(R.string.reset_company), 101);

			if (login.responseCallback != null) {
				login.responseCallback.run(loginResponse);
			}
			mService.ensureAuthentication(true);
			mService.hideLoader();
		}

	}

	/**
	 * Company-level login posted to "driverauth"; a non-empty host is saved to preferences and
	 * used for this request, otherwise a fixed default host is used. The reply goes through
	 * AdminResponseRunnable to AdminResponse, not through APIResponse.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void AdminLogin(String host, String companyId, String password, final int loader, ResponseRunnable<Driverauth> responseCallback) {
		if (loader > 0 && mService != null) {
			mService.showLoader(loader);
		}
		mAuthenticated = false;
		if (host != null && host.length() > 0) {
			mPreferences.setApiHost(host);
		}
		Request request = new Request("driverauth", 0, null, false);
        request.setApiHost((host != null && host.length() > 0) ? host : "api.example");
		request.addPostParam("company_id", companyId);
		request.addPostParam("password", password);
		ConnectionManager.getInstance().post(request, true, true, null, false, new AdminResponseRunnable(this, companyId, password, loader, responseCallback));
	}

	/**
	 * The field named user carries the company id given to AdminLogin.
	 */
	static class AdminResponseRunnable extends com.belroNex.Net.ResponseRunnable<API> {

		String user;
		String password;
		ResponseRunnable<Driverauth> responseCallback;
		int loader;

		public AdminResponseRunnable(API parent, String user, String password, int loader, ResponseRunnable<Driverauth> responseCallback) {
			super(parent);
			this.user = user;
			this.password = password;
			this.loader = loader;
			this.responseCallback = responseCallback; 
		}

		@Override
		public void run(String response) throws JSONException, IOException {
			mParent.get().AdminResponse(response, user, password, loader, responseCallback);
		}

	}

	/**
	 * Parses with fromJSONAPI; a parse error is printed and leaves resp null. On success the
	 * company settings are written to preferences. The callback runs in every case, with null when
	 * there was no usable reply, and the loader is hidden afterwards.
	 */
	private void AdminResponse(String response, String user, String password, int loader, ResponseRunnable<Driverauth> responseCallback) {
		APIResponse<Driverauth> resp = null;

		if (response != null && response.length() > 0 && (response.compareToIgnoreCase("false") != 0)) {
			APIResponse<Driverauth> parsed = new APIResponse<Driverauth>();
			try {
				parsed.fromJSONAPI(response, Driverauth.class);
				resp = parsed;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (resp != null && resp.getActionSuccess()) {
			Driverauth auth = resp.getResponse();
			// Held while the settings are written, so a reload on the main thread between two
			// setters cannot bring back values older than these.
			synchronized (mPreferences) {
				mPreferences.setCompanyId(user);
				mPreferences.setComapnyPassword(password);
				mPreferences.setHost(auth.getHost());
				mPreferences.setClientId(auth.getClientId());
				mPreferences.setAppKey(auth.getAppKey());
				mPreferences.setLogo(auth.getLogo());
				mPreferences.setName(auth.getName());
				
				mPreferences.setAllowVehicleChange(auth.getAllowVehicleChange());

				mPreferences.setSSL(auth.getSSL());

				mPreferences.setDisableSSL(auth.getDisableSSL());

 			// Re-initialized while the lock is still held, so it reads the complete new settings.
 			Driverauth.getInstance().Initialize(mPreferences);
			}

		}
		if (responseCallback!=null){
			responseCallback.run(resp);
		}

		if (loader > 0 && mService != null) {
			mService.hideLoader();
		}
	}

	/**
	 * Authentication is dropped only when both the previous and the new IP are known and differ
	 * ignoring case; the first call just records the IP.
	 */
	public void updateAPI() {
		String oldIP = mIP;
		mIP = mConfig.getIP();
		if (mIP != null && oldIP != null && !oldIP.equalsIgnoreCase(mIP)) {
			mAuthenticated = false;
		}
	}

	/**
	 * Persisted so later logins can reuse them.
	 */
	private void saveCredentials(String username, String password, String vehicleRef) {
		mPreferences.setUsername(username);
		mPreferences.setPassword(password);
		mPreferences.setVehicle(vehicleRef);
	}

	/**
	 * Preferences are written only when the driver id or token changed; the vehicle id stays in
	 * memory.
	 */
	private void saveConfig(String token, int driverId, int vehicleId) {
		if (mDriverID != driverId) {
			mDriverID = driverId;
			mPreferences.setDriverId(mDriverID);
		}
		mVehicleID = vehicleId;
		if (mToken == null || !mToken.equals(token)) {
			mToken = token;
			mPreferences.setToken(mToken);
		}
	}

	public boolean isAuthenticated() {
		return mAuthenticated;
	}

	/**
	 * Listeners receive the replies whose request asked for dispatch; see performAction.
	 */
	public void addActionListener(IAPIListener apiActionListener) {
		mListeners.add(apiActionListener);
	}

	public void removeActionListner(IAPIListener apiActionListener) {
		mListeners.remove(apiActionListener);
	}

	/**
	 * The status helpers send nothing and never call their callback while the session is not
	 * authenticated.
	 */
	public void online(int loader) {
		if (mAuthenticated) {
			setStatus(DriverStatus.Online, DriverStatusOfflineReason.Unknown, 0, 0, 0, true, loader, null);
		}
	}

	public void online(int loader, ResponseRunnable<Driver> responseCallback) {
		if (mAuthenticated) {
			setStatus(DriverStatus.Online, DriverStatusOfflineReason.Unknown, 0, 0, 0, true, loader, responseCallback);
		}
	}

	public void offline(DriverStatusOfflineReason reason, int zone_id, int area_id, int duration, boolean process, int loader, ResponseRunnable<Driver> responseCallback) {
		if (mAuthenticated) {
			setStatus(DriverStatus.Offline, reason, zone_id, area_id, duration, process, loader, responseCallback);
		}
	}

	public void offline(DriverStatusOfflineReason reason, boolean process, int loader) {
		if (mAuthenticated) {
			setStatus(DriverStatus.Offline, reason, 0, 0, 0, process, loader, null);
		}
	}

	public void offline(DriverStatusOfflineReason reason, boolean process, int loader, ResponseRunnable<Driver> responseCallback) {
		if (mAuthenticated) {
			setStatus(DriverStatus.Offline, reason, 0, 0, 0, process, loader, responseCallback);
		}
	}

	/**
	 * Sends Booked with SoonToClear and no listener dispatch.
	 */
	public void free(int loader, ResponseRunnable<Driver> responseCallback) {
		if (mAuthenticated) {
			setStatus(DriverStatus.Booked, DriverStatusOfflineReason.SoonToClear, 0, 0, 0, false, loader, responseCallback);
		}
	}

	/**
	 * Status and reason go out as enum ordinals, so reordering DriverStatus or
	 * DriverStatusOfflineReason changes what the server receives. An Unknown reason and
	 * non-positive zone, area and duration are left out. performAction lands in the process slot
	 * of callPostAPI, so it decides listener dispatch.
	 */
	@SuppressWarnings({"unchecked", "rawtypes" })
	private void setStatus(DriverStatus status, DriverStatusOfflineReason reason, int zone_id, int area_id, int duration, boolean performAction, int loader, ResponseRunnable<Driver> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("status", String.valueOf(status.ordinal()));
		if (reason != DriverStatusOfflineReason.Unknown) {
			params.put("reason", String.valueOf(reason.ordinal()));
		}
		if (zone_id > 0) {
			params.put("destination.zone_id", String.valueOf(zone_id));
		}
		if (area_id > 0) {
			params.put("detination.area_id", String.valueOf(area_id));
		}
		if (duration > 0) {
			params.put("destination.minutes", String.valueOf(duration));
		}
		callPostAPI(new Request("drivers", mDriverID, mDriverID, mToken, false, null, params), responseCallback, Driver.class, false, performAction, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void home(int loader, ResponseRunnable<Driver> responseCallback) {
		// Only the path carries the driver id; no parameters are sent.
		callPostAPI(new Request("drivers/" + mDriverID + "/home", mDriverID, 0, mToken, false, null, null), responseCallback, Driver.class, false, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void customerPanic(int bookingId, final int loader, ResponseRunnable<Booking> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("customer_panic", "1");
		// Posted with preProcess true, unlike the panic call.
		callPostAPI(new Request("drivers/" + mDriverID + "/bookings", mDriverID, bookingId, mToken, false, null, params), responseCallback, Booking.class, true, false, loader);
	}

	/**
	 * Switches the booking's account. The check flag is sent only when true, as "1"; changed
	 * fields become one JSON object of their non-empty values, so an array holding only empty
	 * values sends "{}". An empty pin is omitted.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void switchAccount(String accountRef, int bookingId, boolean check, String pin, AccountField[] changedFields, final int loader, ResponseRunnable<Booking> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("account_ref", accountRef);
		if (check) {
			params.put("check", String.valueOf(check ? 1 : 0));
		}
		if (changedFields != null) {
			JSONObject fields = new JSONObject();
			for (AccountField field : changedFields) {
				if (field.getValue() != null && field.getValue().length() > 0) {
					try {
						fields.put(field.getKey(), field.getValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			params.put("fields", fields.toString());
		}
		if (pin != null && pin.length() > 0) {
			params.put("pin", pin);
		}
		callPostAPI(new Request("booking", "account", mDriverID, bookingId, mToken, false, null, params, null), responseCallback, Booking.class, true, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void panic(boolean panic, int loader, ResponseRunnable<Driver> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		// true sends "1", false sends "0".
		params.put("panic", String.valueOf(panic ? 1 : 0));
		callPostAPI(new Request("drivers", mDriverID, mDriverID, mToken, false, null, params), responseCallback, Driver.class, false, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void callqueue(final int loader, ResponseRunnable<Callqueue> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Sends an empty parameter set.
		callPostAPI(new Request("callqueue", mDriverID, 0, mToken, false, null, params), responseCallback, Callqueue.class, false, false, loader);
	}

	/**
	 * Only accept can send the stc flag; noAction and decline always pass false.
	 */
	public void accept(int bookingId, int zone_id, boolean stc, final int loader, ResponseRunnable<Driver> responseCallback) {
		requestAction("ACCEPTED", bookingId, zone_id, stc, loader, responseCallback);
	}

	public void noAction(int bookingId, int zone_id, final int loader, ResponseRunnable<Driver> responseCallback) {
		requestAction("NOACTION", bookingId, zone_id, false, loader, responseCallback);
	}

	public void decline(int bookingId, int zone_id, final int loader, ResponseRunnable<Driver> responseCallback) {
		requestAction("DECLINED", bookingId, zone_id, false, loader, responseCallback);
	}

	/**
	 * Posts the reply string to the driver's offers with listener dispatch on; stc and a positive
	 * zone are added when given.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void requestAction(String action, int bookingId, int zone_id, boolean stc, final int loader, ResponseRunnable<Driver> responseCallback) {
		Hashtable params = new Hashtable();
		params.put("response", action);
		if (stc) {
			params.put("stc", "1");
		}
		if (zone_id > 0) {
			params.put("zone_id", String.valueOf(zone_id));
		}
		callPostAPI(new Request("drivers/" + mDriverID + "/offers", mDriverID, bookingId, mToken, false, null, params), responseCallback, Driver.class, true, true, loader);
	}

	/**
	 * Posts confirm=1 to the driver's request resource; the booking id goes in the request and,
	 * when positive, also as request_id. Listeners are notified.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void confirmDesignate(int bookingId, int zone_id, final int loader, ResponseRunnable<com.belroNex.API.Entities.Request> responseCallback) {
		Hashtable params = new Hashtable();
		params.put("confirm", "1");
		if (bookingId > 0) {
			params.put("request_id", String.valueOf(bookingId));
		}
		if (zone_id > 0) {
			params.put("zone_id", String.valueOf(zone_id));
		}
		callPostAPI(new Request("drivers/" + mDriverID + "/request", mDriverID, bookingId, mToken, false, null, params), responseCallback, com.belroNex.API.Entities.Request.class, true, true, loader);
	}

	@SuppressWarnings({"unchecked", "rawtypes" })
	public void designate(boolean designate, int bookingId, int zone_id, final int loader, ResponseRunnable<com.belroNex.API.Entities.Request> responseCallback) {
		Hashtable params = new Hashtable();
		if (bookingId > 0) {
			params.put("request_id", String.valueOf(bookingId));
		}
		if (zone_id > 0) {
			params.put("zone_id", String.valueOf(zone_id));
		}
		// clear is "1" when designate is true and "0" otherwise; the other fields follow
		// confirmDesignate.
		params.put("clear", (designate ? "1" : "0"));

		callPostAPI(new Request("drivers/" + mDriverID + "/request", mDriverID, bookingId, mToken, false, null, params), responseCallback, com.belroNex.API.Entities.Request.class, true, true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void undesignate(int bookingId, final int loader, ResponseRunnable<com.belroNex.API.Entities.Request> responseCallback) {
		Hashtable params = new Hashtable();
		if (bookingId > 0) {
			params.put("request_id", String.valueOf(bookingId));
		}
		// Same resource and id rules as designate, with unbid=1 instead of clear.
		params.put("unbid", "1");

		callPostAPI(new Request("drivers/" + mDriverID + "/request", mDriverID, bookingId, mToken, false, null, params), responseCallback, com.belroNex.API.Entities.Request.class, true, true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sendNow(int bookingId, final int loader, ResponseRunnable<com.belroNex.API.Entities.Request> responseCallback) {
		Hashtable params = new Hashtable();
		if (bookingId > 0) {
			params.put("request_id", String.valueOf(bookingId));
		}
		// Same resource with send_now=1.
		params.put("send_now", "1");

		callPostAPI(new Request("drivers/" + mDriverID + "/request", mDriverID, bookingId, mToken, false, null, params), responseCallback, com.belroNex.API.Entities.Request.class, true, true, loader);
	}

	/**
	 * contact_date is the server-corrected time in seconds; arrive_date is added only for a
	 * positive arrivedAt. A response-shaped JSON with status DROPPINGOFF and the same contact_date
	 * goes along as the description, with download mode on.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void madecontact(int bookingId, String respond, int zoneId, int areaId, int duration, boolean performAction, long arrivedAt, int loader, ResponseRunnable<Booking> responseCallback) {
		String currentTime = Long.toString(getCurrentTime() / 1000);
		Hashtable params = new Hashtable();
		params.put("contact_date", currentTime);
		if (arrivedAt > 0) {
			params.put("arrive_date", Long.toString(arrivedAt));
		}
		bookingAction("madecontact", respond, bookingId, null, zoneId, areaId, duration, 0, 0, 0, performAction, loader, true, "{\"response\":{\"booking\":{\"status\":\"DROPPINGOFF\",\"reload\":1,\"contact_date\":" + currentTime + "}},\"origin\":\"action\"}", true, params, responseCallback);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void complete(int bookingId, int mileage, int mileage_source, String respond, boolean performAction, int loader, ResponseRunnable<Booking> responseCallback) {
		// Mileage and its source are sent only when positive; bookingAction adds the odometer for
		// this action.
		bookingAction("complete", respond, bookingId, null, 0, 0, 0, mileage, 0, mileage_source, performAction, loader, true, "{\"response\":{\"booking\":{\"status\":\"COMPLETED\"}},\"origin\":\"action\"}", true, null, responseCallback);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void arrived(int bookingId, long arrivedAt, String respond, boolean performAction, int loader, ResponseRunnable<Booking> responseCallback) {
		// An arrivedAt of 0 means now on the server-corrected clock, in seconds; any other value
		// is sent as given.
		String currentTime = Long.toString(arrivedAt == 0 ? getCurrentTime() / 1000 : arrivedAt);
		Hashtable params = new Hashtable();
		params.put("arrive_date", currentTime);
		bookingAction("ARRIVED", respond, bookingId, null, 0, 0, 0, 0, 0, 0, performAction, loader, true, "{\"response\":{\"booking\":{\"status\":\"ARRIVED\", \"arrive_date\":" + currentTime + "}},\"origin\":\"action\"}", true, params, responseCallback);
	}

	/**
	 * Sent without loader or callback; arrive_date is now in server-corrected seconds and the road
	 * name goes as given.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void nearby(int bookingId, String road) {
		String currentTime = Long.toString(getCurrentTime() / 1000);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("arrive_date", currentTime);
		params.put("road", road);
		nearbyAction(bookingId, true, params, null);
	}

	/**
	 * noshow and backtobase send a comment and call log but never bypass_rules, and notify
	 * listeners.
	 */
	public void noshow(int bookingId, String respond, String comment, int loader, ResponseRunnable<Booking> responseCallback) {
		bookingAction("noshow", respond, bookingId, comment, 0, 0, 0, 0, 0, 0, false, loader, true, null, false, null, responseCallback);
	}

	public void backtobase(int bookingId, String respond, String comment, int loader, ResponseRunnable<Booking> responseCallback) {
		bookingAction("backtobase", respond, bookingId, comment, 0, 0, 0, 0, 0, 0, false, loader, true, null, false, null, responseCallback);
	}

	/**
	 * The false retry flag reaches callPostAPI's process slot, so listeners are not notified.
	 */
	public void switchCash(int bookingId, int loader, ResponseRunnable<Booking> responseCallback) {
		bookingAction("SWITCH_CASH", null, bookingId, null, 0, 0, 0, 0, 0, 0, false, loader, false, null, false, null, responseCallback);
	}

	/**
	 * charged_mileage may be fractional; zero and negative values are left out by bookingAction.
	 */
	public void payment(int bookingId, int mileage, double charged_mileage, int mileage_source, boolean performAction, int loader, ResponseRunnable<Booking> responseCallback) {
		bookingAction("PAYMENT", null, bookingId, null, 0, 0, 0, mileage, charged_mileage, mileage_source, performAction, loader, false, null, false, null, responseCallback);
	}

	/**
	 * With a null action no status is sent or broadcast; only the destination fields go out.
	 */
	public void destination(int bookingId, int zoneId, int areaId, int loader, ResponseRunnable<Booking> responseCallback) {
		bookingAction(null, null, bookingId, null, zoneId, areaId, 0, 0, 0, 0, false, loader, false, null, false, null, responseCallback);
	}

	/**
	 * Builds and posts a booking update. A non-empty action is pushed first to the sync channel
	 * and the activity's booking channel, before the HTTP request exists, so those channels get it
	 * even if the post fails.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void bookingAction(String action, String respond, int bookingId, String comment, int zoneId, int areaId, int duration, int mileage, double charged_mileage, int mileage_source, boolean performAction, final int loader, boolean showRetry, String description, boolean downloadMode, Hashtable<String, String> extraParams, ResponseRunnable<Booking> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		if (action != null && action.length() > 0) {
			if (mService != null) {
				if (ChannelManager.SyncChannel(mService) != null) {
					ChannelManager.SyncChannel(mService).sendStatus(action, bookingId);
				}
				BookingChannel channel = mService.getBookingChannel();
				if (channel != null) {
					channel.sendStatus(action, bookingId);
				}
			}
			params.put("status", action);
			// The odometer is added only for complete and madecontact (in any case), when the
			// client captures it and OdometerDistance exists.
			if ((action.equalsIgnoreCase("complete") || action.equalsIgnoreCase("madecontact")) && ClientConfig.getInstance().getCaptureOdometer() && OdometerDistance.getInstance() != null) {
				params.put("odometer", Integer.toString(OdometerDistance.getInstance().getOdometer()));
			}
		}
		if (comment != null && comment.length() > 0) {
			params.put("comment", comment);
		}
		if (zoneId > 0) {
			params.put("destination.zone_id", String.valueOf(zoneId));
		}
		if (areaId > 0) {
			params.put("detination.area_id", String.valueOf(areaId));
		}
		if (duration > 0) {
			params.put("detination.minutes", String.valueOf(duration));
		}
		if (respond != null && respond.length() > 0) {
			params.put("call_log", respond);
		}

		if (mileage > 0) {
			params.put("mileage", String.valueOf(mileage));
		}

		if (charged_mileage > 0) {
			params.put("charged_mileage", String.valueOf(charged_mileage));
		}

		if (mileage_source > 0) {
			params.put("mileage_source", String.valueOf(mileage_source));
		}

		// performAction here only adds bypass_rules=1; listener dispatch is decided by showRetry
		// in the call below.
		if (performAction) {
			params.put("bypass_rules", "1");
		}

		// extraParams travel as a separate map next to params.
		callPostAPI(new Request("drivers/" + mDriverID + "/bookings", null, mDriverID, bookingId, mToken, false, null, params, extraParams), responseCallback, Booking.class, true, showRetry, description, downloadMode, loader);
	}

	@SuppressWarnings({"unchecked", "rawtypes" })
	private void nearbyAction(int bookingId, boolean downloadMode, Hashtable<String, String> params, ResponseRunnable<Booking> responseCallback) {
		// Posted with listener dispatch on and no loader.
		callPostAPI(new Request("drivers/nearby/" + mDriverID, null, mDriverID, bookingId, mToken, false, null, params, null), responseCallback, Booking.class, true, true, null, downloadMode, 0);
	}

	public void register(Hashtable<String, String> data, final int loader, ResponseRunnable<Driver> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("attempt_register", "1");
	}

	public void register_validate(Hashtable<String, String> data, final int loader, ResponseRunnable<Driver> responseCallback) {
	}

	/**
	 * The report key and response are GET parameters, each sent only when non-empty.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getReport(String module, String response, final int loader, ResponseRunnable<Report> responseCallback) {
		Request request = new Request("drivers/" + mDriverID + "/report", mDriverID, null, 0, mToken, false);
		if (module != null && module.length() > 0) {
			request.addGetParam("key", module);
		}
		if (response != null && response.length() > 0) {
			request.addGetParam("response", response);
		}
		callAPI(request, responseCallback, Report.class, loader, true);
	}

	/**
	 * Applies a reply to shared state under mLockSync. Driver replies replace mDriverStatus and
	 * its reason; a failed action with code 102 or 103 clears authentication, while 106 and other
	 * codes change nothing. With performAction the listeners run while the lock is held, so a
	 * listener calling back in re-enters the lock but other threads wait. Any exception is printed
	 * and the lock is released in finally.
	 */
	public <E> void processResponse(final APIResponse<E> resp, final boolean performAction) {
		mLockSync.lock();
		try {
			if (resp.getResponse() != null) {
				if (resp.getResponse() instanceof Driver) {
					Driver driver = (Driver) resp.getResponse();
					mDriverStatus = driver.getStatus();
					mDriverStatusReason = driver.getReason();
				}
			}

			if (!resp.getActionSuccess() && resp.getActionErrorCode() > 0 && resp.getActionErrorCode() != 106) {
				switch (resp.getActionErrorCode()) {
				case 102:
				case 103:
                    System.out.println("error");
					mAuthenticated = false;
					break;
				}
			}

			if (performAction) {
				performAction(resp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mLockSync.unlock();
		}
	}

	/**
	 * Listeners run on the thread that delivered the reply, in list order.
	 */
	private <E> void performAction(APIResponse<E> resp) {
		for (IAPIListener act : mListeners) {
			if (act != null) {
				act.apiActionPerformed(resp);
			}
		}
	}

	/**
	 * One poll of the driver record. When authenticated, a call with a callback first runs
	 * spoofingCheck and answers null if that logged out; the sync(null) issued by spoofingCheck
	 * skips the check because its callback is null. When not authenticated and started, it ends
	 * the poll loop and logs out the activity. Exceptions are printed and sent to ACRA.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sync(final ResponseRunnable<Driver> responseCallback) {
		try {
			if (mAuthenticated) {
				if (responseCallback != null && spoofingCheck()) {
					responseCallback.run(null);
					return;
				}

				Request request = new Request("drivers", mDriverID, null, mDriverID, mToken, false);

				// This send time pairs with the server timestamp in the reply to form the offset
				// used by getCurrentTime.
				mCurrentLocalTime = System.currentTimeMillis();

				// preProcess true here means every sync reply is dispatched to listeners.
				callAPI(request, responseCallback, Driver.class, true, false);
			} else {
				if (mService != null && mStarted) {
					// the loop waiting here is released below and ends, and the next StartSync starts a new one
					syncThread = null;
					mService.logout();
				}
				if (responseCallback != null) {
					responseCallback.run(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleException(e);
		}

	}

	/**
	 * Builds the telemetry attached to every callAPI and callPostAPI request, under short keys.
	 * The position goes out only with GPS enabled; accuracy, speed, bearing and altitude only when
	 * they are not -1. Meter amounts go out only while Booked with a non-zero fare.
	 */
	private Map<String, String> getSyncParams() {
		Hashtable<String, String> params = new Hashtable<String, String>();

		Location location = mBackgoundService.GPS().getLastRawLocation();

		if (location != null && mBackgoundService.GPS().isEnabled()) {
			params.put("l", Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()));
		}
		params.put("ge", mBackgoundService.GPS().isEnabled() ? "1" : "0");

		if (location != null && location.getAccuracy() != -1f) {
			params.put("ga", Double.toString(location.getAccuracy()));
		}
		if (location != null && location.getSpeed() != -1f) {
			params.put("gs", Float.toString(location.getSpeed()));
		}
		if (location != null && location.getBearing() != -1f) {
			params.put("gb", Float.toString(location.getBearing()));
		}
		if (location != null && location.getAltitude() != -1d) {
			params.put("gl", Double.toString(location.getAltitude()));
		}

		if (mCurrentFare != 0 && mDriverStatus == DriverStatus.Booked) {
			params.put("mpf", Double.toString(mCurrentFare));
			params.put("mpe", Double.toString(mCurrentExtras));
			params.put("mpw", Double.toString(mCurrentWaitPrice));
			params.put("mpt", Double.toString(mCurrentTip));
			params.put("mpl", Double.toString(mCurrentTolls));
		}

		boolean isSpoofing = mBackgoundService.GPS().isSpoofedLocation();

		// The gf flag is added only for a spoofed fix with fake-GPS action 1 or 3, so when present
		// it is always "1".
		if (isSpoofing && (PushedConfig.getInstance().getFakeGPSAction() == 1 || PushedConfig.getInstance().getFakeGPSAction() == 3)) {
			params.put("gf", isSpoofing ? "1" : "0");
		}

		return params;
	}

	/**
	 * Runs SyncProc and drops its weak reference to API once the loop ends.
	 */
	static class SyncThread extends Thread {

		protected WeakReference<API> mParent;

		public SyncThread(API parent) {
			mParent = new WeakReference<API>(parent);
		}

		@Override
		public void run() {
			mParent.get().SyncProc();
			release();
		}

		@Override
		protected void finalize() throws Throwable {
			release();
			super.finalize();
		}

		public void release() {
			if (mParent != null)mParent.clear();
			mParent =null;
		}

	}

	/**
	 * Builds and starts a new DriverSync when the client config names a driver-sync channel; each
	 * call replaces the reference in mDriverSync.
	 */
	private void StartPubnubSubscription() {
		if (ClientConfig.getInstance().getPubsubChannels() != null) {
			PubsubChannel driverSyncChannel = ClientConfig.getInstance().getPubsubChannels().getSubscribeDriverSyncChannel();
			if (driverSyncChannel != null) {
				mDriverSync = new DriverSync(mBackgoundService, driverSyncChannel);
				mDriverSync.start();
			}
		}
	}

	private void StopPubnubSubscription() {
		if (mDriverSync != null) {
			mDriverSync.stop();
		}
	}

	/**
	 * Start listeners and the pubsub subscription run on every call; the poll thread, mStarted and
	 * the sync channel lookup happen only when no thread is recorded.
	 */
	public void StartSync() {
		performStart();
		StartPubnubSubscription();
		if (syncThread == null) {
			mStarted = true;
			syncThread = new SyncThread(this);
			syncThread.start();
			ChannelManager.SyncChannel(mService);
		}

	}

	/**
	 * Poll loop: each pass sends one sync, or none while paused, waits on a fresh semaphore until
	 * the reply callback releases it, then sleeps. The delay is 2500 ms without config, the
	 * config's sync delay otherwise, and its offline delay while Offline. An interrupt cuts the
	 * sleep short, and the loop then re-checks mStarted and its thread identity.
	 */
	public void SyncProc() {

		while (mStarted && syncThread == Thread.currentThread()) {
			final Semaphore wait = new Semaphore(0);
			if (!mPaused)
				sync(new WeakResponseRunnable<Driver, API>(this) {
					@Override
					public void run(APIResponse<Driver> data) {
						// Raises the server time from the reply before releasing the loop.
						if (data != null && data.getResponse() != null && mParent.get().mCurrentServerTime < data.getResponse().getTimestamp()) {
							mParent.get().mCurrentServerTime = data.getResponse().getTimestamp();
						}
						wait.release();
					}
				});
			else
				wait.release();
			try {
				wait.acquire(1);
				int type = 2500;
				if (mConfig != null) {
					type = mConfig.getSyncDelay();
				}
				if (mDriverStatus == DriverStatus.Offline && mConfig != null) {
					type = mConfig.getOfflineSyncDelay();
				}
				Thread.sleep(type);
			} catch (InterruptedException e) {
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void drivers(final int loader, ResponseRunnable<Driver[]> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		callAPI(new Request("drivers", mDriverID, params, 0, mToken, false), responseCallback, Driver[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void offers(final int loader, boolean mvp, String order, ResponseRunnable<Offer[]> responseCallback) {
		Hashtable params = new Hashtable();
		Request request = new Request("drivers/" + mDriverID + "/offers", mDriverID, params, 0, mToken, false);
		// order goes out as offers.order and mvp adds mvp=1.
		if (order != null && order.length() != 0) {
			request.addGetParam("offers.order", order);
		}
		if (mvp) {
			request.addGetParam("mvp", "1");
		}
		callAPI(request, responseCallback, Offer[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void offer(int zone_id, boolean mvp, final int loader, ResponseRunnable<Offer> responseCallback) {
		Hashtable params = new Hashtable();
		Request request = new Request("drivers/" + mDriverID + "/offers", mDriverID, params, 0, mToken, false);
		if (mvp) {
			request.addGetParam("mvp", "1");
		}
		// A positive zone narrows the single-offer request.
		if (zone_id > 0) {
			request.addGetParam("zone_id", Integer.toString(zone_id));
		}
		callAPI(request, responseCallback, Offer.class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void bookingArchives(String where, String order, int limit, int offset, int archive, final int loader, ResponseRunnable<BookingArchive[]> responseCallback) {
		Request request = new Request("drivers/" + mDriverID + "/bookingarchives", mDriverID, null, 0, mToken, false);
		if (order != null && order.length() != 0) {
			request.addGetParam("bookingarchives.order", order);
		}
		if (where != null && where.length() != 0) {
			request.addGetParam("bookingarchives.where", where);
		}
		if (limit > 0) {
			// limit and offset go out together as "limit,offset", so 20 and 40 give "20,40";
			// without a positive limit no paging is sent. archive goes out as extended.
			request.addGetParam("bookingarchives.limit", Integer.toString(limit) + "," + Integer.toString(offset));
		}
		if (archive > 0) {
			request.addGetParam("extended", Integer.toString(archive));
		}
		callAPI(request, responseCallback, BookingArchive[].class, loader, true);
	}

	/**
	 * hour, morning, special and my select the sub-resource of the same requests path.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void hourBookings(final int loader, ResponseRunnable<com.belroNex.API.Entities.Request[]> responseCallback) {
		Hashtable params = new Hashtable();
		callAPI(new Request("drivers/" + mDriverID + "/requests", "hour", mDriverID, 0, mToken, false, params, null, null), responseCallback, com.belroNex.API.Entities.Request[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void morningBookings(final int loader, ResponseRunnable<com.belroNex.API.Entities.Request[]> responseCallback) {
		Hashtable params = new Hashtable();
		callAPI(new Request("drivers/" + mDriverID + "/requests", "morning", mDriverID, 0, mToken, false, params, null, null), responseCallback, com.belroNex.API.Entities.Request[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void specialBookings(final int loader, ResponseRunnable<com.belroNex.API.Entities.Request[]> responseCallback) {
		Hashtable params = new Hashtable();
		callAPI(new Request("drivers/" + mDriverID + "/requests", "special", mDriverID, 0, mToken, false, params, null, null), responseCallback, com.belroNex.API.Entities.Request[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void myBookings(final int loader, ResponseRunnable<com.belroNex.API.Entities.Request[]> responseCallback) {
		Hashtable params = new Hashtable();
		callAPI(new Request("drivers/" + mDriverID + "/requests", "my", mDriverID, 0, mToken, false, params, null, null), responseCallback, com.belroNex.API.Entities.Request[].class, loader, true);
	}

	/**
	 * extended is added only when positive.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void booking(int bookingId, final int loader, ResponseRunnable<Booking> responseCallback, int extended) {
		Request request = new Request("drivers/" + mDriverID + "/bookings", mDriverID, null, bookingId, mToken, false);
		if (extended > 0) {
			request.addGetParam("extended", Integer.toString(extended));
		}
		callAPI(request, responseCallback, Booking.class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateETA(int bookingId, int eta, final int loader, ResponseRunnable<Booking> responseCallback) {
		Hashtable params = new Hashtable();
		// eta is sent only when positive, so eta 0 posts an update with no fields.
		if (eta > 0) {
			params.put("eta", String.valueOf(eta));
		}
		callPostAPI(new Request("drivers/" + mDriverID + "/bookings", mDriverID, bookingId, mToken, false, null, params), responseCallback, Booking.class, true, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void request(int bookingId, final int loader, ResponseRunnable<com.belroNex.API.Entities.Request> responseCallback, int extended) {
		Request request = new Request("drivers/" + mDriverID + "/requests", mDriverID, null, bookingId, mToken, false);
		if (extended > 0) {
			request.addGetParam("extended", Integer.toString(extended));
		}
		callAPI(request, responseCallback, com.belroNex.API.Entities.Request.class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void transactions(int bookingId, final int loader, ResponseRunnable<Transaction[]> responseCallback) {
		// Fetched through the booking resource with the transaction sub-key.
		callAPI(new Request("booking", "transaction", mDriverID, bookingId, mToken, false, null, null, null), responseCallback, Transaction[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void saveTransaction(String reference, Transaction transaction, final int loader, ResponseRunnable<Transaction> responseCallback) {
		Hashtable params = new Hashtable();
		if (transaction != null) {
			try {
				params.put("transaction", transaction.toJSON().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The transaction travels as JSON text over a forced SSL request; a null transaction sends
		// id 0 and no transaction field, and a JSON error drops the field.
		Request r = new Request("booking/" + reference, "transaction", mDriverID, transaction == null ? 0 : transaction.getID(), mToken, true, null, params, null);
		r.forceSSL();
		callPostAPI(r, responseCallback, Transaction.class, true, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void cancelTransaction(String reference, Transaction transaction, final int loader, ResponseRunnable<Transaction> responseCallback) {
		Hashtable params = new Hashtable();
		// With a null transaction neither cancel nor transaction is sent.
		if (transaction != null) {
			try {
				params.put("cancel", "1");
				params.put("transaction", transaction.toJSON().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Request r = new Request("booking/" + reference, "transaction", mDriverID, transaction == null ? 0 : transaction.getID(), mToken, true, null, params, null);
		r.forceSSL();
		callPostAPI(r, responseCallback, Transaction.class, true, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void checkTransaction(String reference, Transaction transaction, final int loader, ResponseRunnable<Transaction> responseCallback) {
		Hashtable params = new Hashtable();
		if (transaction != null) {
			try {
				params.put("transaction", transaction.toJSON().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Hashtable gparams = new Hashtable();
		// check=1 goes as a GET parameter on this POST, with id 0.
		gparams.put("check", "1");
		Request r = new Request("booking/" + reference, "transaction", mDriverID, 0, mToken, true, gparams, params, null);
		r.forceSSL();
		callPostAPI(r, responseCallback, Transaction.class, true, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void zones(final int loader, ResponseRunnable<Zone[]> responseCallback, int archive, String where, String order) {
		Request request = new Request("zones", mDriverID, null, 0, mToken, false);
		if (archive > 0) {
			request.addGetParam("extended", Integer.toString(archive));
		}
		if (where != null) {
			request.addGetParam("zones.where", where);
		}
		if (order != null) {
			request.addGetParam("zones.order", order);
		}
		// Asks for CSV; APIResponse still parses a reply starting with "{" as JSON.
		callAPI(request, responseCallback, Zone[].class, loader, true, Constants.API_FORMAT_CSV);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void zonesBids(final int loader, boolean mvp, ResponseRunnable<Zone[]> responseCallback) {
		Request request = new Request("zones", "bids", mDriverID, 0, mToken, false, null, null, null);
		if (mvp) {
			request.addGetParam("mvp", "1");
		}
		// CSV as well; mvp adds mvp=1.
		callAPI(request, responseCallback, Zone[].class, loader, true, Constants.API_FORMAT_CSV);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void driverZones(final int loader, ResponseRunnable<Zone[]> responseCallback, int archive, String where, String order) {
		Request request = new Request("drivers/" + mDriverID + "/zones", mDriverID, null, 0, mToken, false);
		if (archive > 0) {
			request.addGetParam("extended", Integer.toString(archive));
		}
		if (where != null) {
			request.addGetParam("zones.where", where);
		}
		if (order != null) {
			request.addGetParam("zones.order", order);
		}
		// Same filters as zones but for the driver's own list, in JSON.
		callAPI(request, responseCallback, Zone[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void zone(int zoneId, int archive, final int loader, ResponseRunnable<Zone> responseCallback) {
		Request request = new Request("zones", mDriverID, null, zoneId, mToken, false);
		if (archive > 0) {
			request.addGetParam("extended", Integer.toString(archive));
		}
		// One zone by id, in CSV.
		callAPI(request, responseCallback, Zone.class, loader, true, Constants.API_FORMAT_CSV);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateZone(int zoneId, boolean join, final int loader, ResponseRunnable<Zone> responseCallback) {
		Request request = new Request("drivers/" + mDriverID + "/zones", mDriverID, zoneId, mToken, false, null, null);
		// eligible is "1" to join and "0" to leave.
		request.addPostParam("eligible", join ? "1" : "0");
		callPostAPI(request, responseCallback, Zone.class, false, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void zonesJoin(Integer[] zones, final int loader, ResponseRunnable<Zone[]> responseCallback) {
		Request request = new Request("zones", "join", mDriverID, 0, mToken, false, null, null, null);
		// Ids are joined with commas, so {3, 7, 9} becomes "3,7,9".
		request.addPostParam("ids", TextUtils.join(",", zones));
		callPostAPI(request, responseCallback, Zone[].class, false, false, loader);
	}

	/**
	 * JSON paging used by loadZones: limit and offset form "limit,offset" only when limit is
	 * positive.
	 */
	public void zonesBounds(int offset, int limit, final int loader, ResponseRunnable<Zone[]> responseCallback, String where, String order) {
		Request request = new Request("zones", "bounds", mDriverID, 0, mToken, false, null, null, null);
		if (where != null) {
			request.addGetParam("zones.where", where);
		}
		if (order != null) {
			request.addGetParam("zones.order", order);
		}
		if (limit > 0) {
			request.addGetParam("zones.limit", Integer.toString(limit) + "," + Integer.toString(offset));
		}
		callAPI(request, responseCallback, Zone[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void areas(final int loader, ResponseRunnable<Area[]> responseCallback, int extended, String where, String order) {
		Request request = new Request("areas", mDriverID, null, 0, mToken, false);
		if (extended > 0) {
			request.addGetParam("extended", Integer.toString(extended));
		}
		if (where != null) {
			// Filters go out under the areas. prefix, as messages uses messages. and zones uses
			// zones.
			request.addGetParam("areas.where", where);
		}
		if (order != null) {
			request.addGetParam("areas.order", order);
		}
		callAPI(request, responseCallback, Area[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void messages(final int loader, ResponseRunnable<Message[]> responseCallback, int extended, String where, String order) {
		Request request = new Request("drivers/" + mDriverID + "/messages", mDriverID, null, 0, mToken, false);
		if (extended > 0) {
			request.addGetParam("extended", Integer.toString(extended));
		}
		if (where != null) {
			request.addGetParam("messages.where", where);
		}
		if (order != null) {
			request.addGetParam("messages.order", order);
		}
		callAPI(request, responseCallback, Message[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void message(int messageId, final int loader, ResponseRunnable<Message> responseCallback, int extended) {
		Request request = new Request("drivers/" + mDriverID + "/messages", mDriverID, null, messageId, mToken, false);
		if (extended > 0) {
			request.addGetParam("extended", Integer.toString(extended));
		}
		callAPI(request, responseCallback, Message.class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void deleteMessage(int messageId, final int loader, ResponseRunnable<Message> responseCallback) {
		callPostAPI(new Request("drivers/" + mDriverID + "/messages/" + messageId + "/delete", mDriverID, 0, mToken, false, null, null), responseCallback, Message.class, false, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void postMessage(int messageId, int action, String response, boolean read, boolean respond, final int loader, ResponseRunnable<Message> responseCallback) {
		Hashtable params = new Hashtable();
		params.put("response", Integer.toString(action));
		// read is "2" when both read and respond are set, "1" when only read is, "0" otherwise;
		// response text goes as value only when non-empty.
		params.put("read", respond && read ? "2" : (read ? "1" : "0"));
		if (response != null && response.length() != 0) {
			params.put("value", response);
		}
		callPostAPI(new Request("drivers/" + mDriverID + "/messages", mDriverID, messageId, mToken, false, null, params), responseCallback, Message.class, false, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void postBaseMessage(String message, final int loader, ResponseRunnable<BaseMessage> responseCallback) {
		Hashtable params = new Hashtable();
		params.put("message", message);
		callPostAPI(new Request("drivers/" + mDriverID + "/basemessages", mDriverID, 0, mToken, false, null, params), responseCallback, BaseMessage.class, false, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void postComment(int bookingId, String response, final int loader, ResponseRunnable<Comment> responseCallback) {
		Hashtable params = new Hashtable();
		// Empty response text is left out, so the comment post may carry no fields.
		if (response != null && response.length() != 0) {
			params.put("response", response);
		}
		callPostAPI(new Request("drivers/" + mDriverID + "/comments", mDriverID, bookingId, mToken, false, null, params), responseCallback, Comment.class, false, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getBookingDetails(int bookingId, final int loader, ResponseRunnable<Booking> responseCallback) {
		Request request = new Request("drivers/" + mDriverID + "/bookings", mDriverID, null, bookingId, mToken, false);
		// Asks with extended 3; getBookingNavigation uses 5 and getBookingData a caller value.
		request.addGetParam("extended", "3");
		callAPI(request, responseCallback, Booking.class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getLastBookingDetails(final int loader, ResponseRunnable<Booking> responseCallback) {
		Request request = new Request("drivers/" + mDriverID + "/last_booking", mDriverID, null, 0, mToken, false);
		callAPI(request, responseCallback, Booking.class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getReceipt(int bookingId, final int loader, ResponseRunnable<Receipt[]> responseCallback) {
		Request request = new Request("drivers/" + mDriverID + "/receipt", mDriverID, null, bookingId, mToken, false);
		callAPI(request, responseCallback, Receipt[].class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getBookingData(int bookingId, int optional, final int loader, ResponseRunnable<Booking> responseCallback) {
		Request request = new Request("drivers/" + mDriverID + "/bookings", mDriverID, null, bookingId, mToken, false);
		request.addGetParam("extended", Integer.toString(optional));
		callAPI(request, responseCallback, Booking.class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getBookingNavigation(int bookingId, final int loader, ResponseRunnable<Booking> responseCallback) {
		Request request = new Request("drivers/" + mDriverID + "/bookings", mDriverID, null, bookingId, mToken, false);
		request.addGetParam("extended", "5");
		callAPI(request, responseCallback, Booking.class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void createPayment(int bookingId, String type, final int loader, ResponseRunnable<Payment> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("booking_id", String.valueOf(bookingId));
		params.put("type", type);
		// Posts booking id and type; a payment-shaped JSON description and download mode go along.
		callPostAPI(new Request("payments", mDriverID, 0, mToken, false, null, params), responseCallback, Payment.class, false, false, "{\"response\":{\"payment\":{}},\"origin\":\"action\"}", true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void deletePayment(int paymentId, final int loader, ResponseRunnable<Payment> responseCallback) {
		// The delete path ends with a slash and carries "{}" as description.
		callPostAPI(new Request("payments/" + paymentId + "/delete/", mDriverID, 0, mToken, false, null, null), responseCallback, Payment.class, false, false, "{}", true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void paymentEmail(int bookingId, String email, final int loader, ResponseRunnable<Payment> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		if (email != null && email.length() > 0) {
			params.put("email", email);
		}
		Request r = new Request("payments", "email", mDriverID, bookingId, mToken, true, null, params, null);
		// Email goes only when non-empty, over a forced SSL request.
		r.forceSSL();
		callPostAPI(r, responseCallback, Payment.class, false, false, "{\"response\":{\"payment\":{}},\"origin\":\"action\"}", loader);
	}

	/**
	 * Passes every argument through to payment with key "process".
	 */
	public void processPayment(int bookingId, int amount, boolean metered, FareSource fareSource, int cost, int commission, int extras, String extrasDetails, int tolls, int tips, int surcharge, int passengers, int waiting, int arrivedWaitTime, int pobWaitTime, int waitingPrice, int waitingCost, String voucher, Boolean voucherReceived, int mileage, double charged_mileage, int mileage_source, String comment, String extrasComment, String email, String ccNumber, int creditcards_account_id, int creditcards_accountcard_id, String ccOwnerName, String ccExpMonth, String ccExpYear, String ccCvv, String ccData, boolean altcash, boolean bypassRules, long date, String fields, String referrerId, boolean performAction, String softMeter, int driver_rating, String phoneNumber, int loader, ResponseRunnable<Payment> responseCallback) {
		payment("process", bookingId, amount, metered, fareSource, cost, commission, extras, extrasDetails, tolls, tips, surcharge, passengers, waiting, arrivedWaitTime, pobWaitTime, waitingPrice, waitingCost, voucher, voucherReceived, mileage, charged_mileage, mileage_source, comment, extrasComment, email, ccNumber, creditcards_account_id, creditcards_accountcard_id, ccOwnerName, ccExpMonth, ccExpYear, ccCvv, ccData, altcash, bypassRules, date, fields, referrerId, performAction, softMeter, driver_rating, phoneNumber, loader, responseCallback);
	}

	/**
	 * Late payments go out as metered, with cost equal to amount, no fare source and the lp flag
	 * set; waiting, voucher, mileage and card owner fields are left empty.
	 */
	public void processLatePayment(int bookingId, int amount, int extras, int tolls, int tips, int surcharge, int commission, int passengers, String email, long date, String ccNumber, int creditcards_account_id, int creditcards_accountcard_id, String ccExpMonth, String ccExpYear, String ccData, boolean performAction, int driver_rating, int loader, ResponseRunnable<Payment> responseCallback) {
		payment("process", bookingId, amount, true, FareSource.None, amount, commission, extras, null, tolls, tips, surcharge, passengers, 0, 0, 0, 0, 0, null, null, 0, 0, 0, null, null, email, ccNumber, creditcards_account_id, creditcards_accountcard_id, null, ccExpMonth, ccExpYear, null, ccData, false, true, date, null, null, performAction, null, driver_rating, null, loader, responseCallback);
	}

	/**
	 * Unlike payment, meter, extras, tolls, tip, waiting price and cost, passengers, waiting and
	 * both wait times are sent even when zero; only the voucher and mileage fields are
	 * conditional.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void calculatePayment(int bookingId, int meter, int extras, int tolls, int tips, int waitingPrice, int waitingCost, int passengers, int waiting, int arrivedWaitTime, int pobWaitTime, String voucher, Boolean voucherReceived, int mileage, double charged_mileage, int mileage_source, final int loader, ResponseRunnable<CalculatePayment> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("meter", String.valueOf(meter));
		params.put("extras", String.valueOf(extras));
		params.put("tolls", String.valueOf(tolls));
		params.put("tip", String.valueOf(tips));
		params.put("waiting_price", String.valueOf(waitingPrice));
		params.put("waiting_cost", String.valueOf(waitingCost));
		if (voucher != null && voucher.length() != 0) {
			params.put("voucher", voucher);
		}
		if (voucherReceived != null) {
			params.put("voucher_received", String.valueOf(voucherReceived));
		}
		params.put("passengers", String.valueOf(passengers));
		params.put("waiting", String.valueOf(waiting));
		params.put("arrived_wait_time", String.valueOf(arrivedWaitTime));
		params.put("pob_wait_time", String.valueOf(pobWaitTime));

		if (mileage > 0) {
			params.put("mileage", String.valueOf(mileage));
		}
		if (charged_mileage > 0) {
			params.put("charged_mileage", String.valueOf(charged_mileage));
		}
		if (mileage_source > 0) {
			params.put("mileage_source", String.valueOf(mileage_source));
		}

		callPostAPI(new Request("calculatepayment", mDriverID, bookingId, mToken, false, null, params), responseCallback, CalculatePayment.class, false, false, loader);
	}

	/**
	 * Builds the payment form. Numbers are sent only when positive and strings only when
	 * non-empty, except that email and referrerId go whenever non-null and voucherReceived goes as
	 * "true" or "false" when non-null. altcash adds sj=1, bypassRules lp=1 and performAction
	 * bypass_rules=1. key picks the payments sub-resource.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void payment(String key, int bookingId, int amount, boolean metered, FareSource fareSource, int cost, int commission, int extras, String extrasDetails, int tolls, int tips, int surcharge, int passengers, int waiting, int arrivedWaitTime, int pobWaitTime, int waitingPrice, int waitingCost, String voucher, Boolean voucherReceived, int mileage, double charged_mileage, int mileage_source, String comment, String extrasComment, String email, String ccNumber, int creditcards_account_id, int creditcards_accountcard_id, String ccOwnerName, String ccExpMonth, String ccExpYear, String ccCvv, String ccData, boolean altcash, boolean bypassRules, long date, String fields, String referrerId, boolean performAction, String softMeter, int driver_rating, String phoneNumber, final int loader, ResponseRunnable<Payment> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		if (amount > 0) {
			params.put("meter", String.valueOf(amount));
		}

		if (cost > 0) {
			params.put("cost", String.valueOf(cost));
		}

		if (metered) {
			params.put("metered", "1");
		}

		if (fareSource != FareSource.None) {
			// Sent by enum name, so renaming a FareSource constant changes the value the server
			// receives.
			params.put("fare_source", fareSource.name());
		}
		if (commission > 0) {
			params.put("commission", String.valueOf(commission));
		}
		if (extras > 0) {
			params.put("extras", String.valueOf(extras));
		}

		if (extrasDetails != null && extrasDetails.length() > 0) {
			params.put("extras_details", extrasDetails);
		}

		if (tolls > 0) {
			params.put("tolls", String.valueOf(tolls));
		}

		if (tips > 0) {
			params.put("tip", String.valueOf(tips));
		}

		if (surcharge > 0) {
			params.put("surcharge", String.valueOf(surcharge));
		}
		if (creditcards_account_id > 0) {
			params.put("creditcard_account_id", Integer.toString(creditcards_account_id));
		}
		if (creditcards_accountcard_id > 0) {
			params.put("creditcard_accountcard_id", Integer.toString(creditcards_accountcard_id));
		}
		if (voucher != null && voucher.length() != 0) {
			params.put("voucher", voucher);
		}
		if (voucherReceived != null) {
			params.put("voucher_received", String.valueOf(voucherReceived));
		}
		if (passengers > 0) {
			params.put("passengers", String.valueOf(passengers));
		}
		if (waiting > 0) {
			params.put("waiting", String.valueOf(waiting));
		}
		if (arrivedWaitTime > 0) {
			params.put("arrived_wait_time", String.valueOf(arrivedWaitTime));
		}
		if (pobWaitTime > 0) {
			params.put("pob_wait_time", String.valueOf(pobWaitTime));
		}
		if (waitingCost > 0) {
			params.put("waiting_cost", String.valueOf(waitingCost));
		}
		if (waitingPrice > 0) {
			params.put("waiting_price", String.valueOf(waitingPrice));
		}
		if (email != null) {
			params.put("email", email);
		}
		if (comment != null && comment.length() != 0) {
			params.put("comment", comment);
		}
		if (extrasComment != null && extrasComment.length() != 0) {
			params.put("extras_comment", extrasComment);
		}
		if (ccNumber != null && ccNumber.length() != 0) {
			params.put("cc_number", ccNumber);
		}

		if (ccOwnerName != null && ccOwnerName.length() > 0) {
			params.put("cc_ownername", ccOwnerName);
		}

		if (ccCvv != null && ccCvv.length() > 0) {
			params.put("cc_cvv", ccCvv);
		}

		if (ccExpMonth != null && ccExpMonth.length() > 0) {
			params.put("cc_expmonth", ccExpMonth);
		}

		if (ccExpYear != null && ccExpYear.length() > 0) {
			params.put("cc_expyear", ccExpYear);
		}

		if (ccData != null && ccData.length() > 0) {
			params.put("cc_data", ccData);
		}

		if (mileage > 0) {
			params.put("mileage", String.valueOf(mileage));
		}
		if (charged_mileage > 0) {
			params.put("charged_mileage", String.valueOf(charged_mileage));
		}
		if (mileage_source > 0) {
			params.put("mileage_source", String.valueOf(mileage_source));
		}

		if (altcash) {
			params.put("sj", "1");
		}

		if (bypassRules) {
			params.put("lp", "1");
		}

		if (referrerId != null) {
			params.put("bookingreferrer_id", referrerId);
		}

		if (date > 0) {
			params.put("payment_date", Long.toString(date));
		}

		if (fields != null && fields.length() > 0) {
			params.put("fields", fields);
		}

		// The odometer is added whenever the client captures it, whatever the key.
		if (ClientConfig.getInstance().getCaptureOdometer() && OdometerDistance.getInstance() != null) {
			params.put("odometer", Integer.toString(OdometerDistance.getInstance().getOdometer()));
		}

		if (performAction) {
			params.put("bypass_rules", "1");
		}

		if (softMeter != null && softMeter.length() > 0) {
			params.put("softmeter", softMeter);
		}

		if (driver_rating > 0) {
			params.put("driver_rating", Integer.toString(driver_rating));
		}

		if (phoneNumber != null && phoneNumber.length() > 0) {
			params.put("phone", phoneNumber);
		}

		Request r = new Request("payments", key, mDriverID, bookingId, mToken, true, null, params, null);
		// Forced to SSL; listener dispatch stays off.
		r.forceSSL();
		callPostAPI(r, responseCallback, Payment.class, false, false, "{\"response\":{\"payment\":{}},\"origin\":\"action\"}", loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void signature(int bookingId, int pickupOrder, byte[] data, int loader, ResponseRunnable<Payment> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		if (data != null && data.length > 0) {
			// Bytes are encoded with Base64 flag 0, the DEFAULT mode that breaks output into
			// lines; empty data is left out, and pickup_order goes whenever non-zero, negative
			// values included.
			params.put("signature", Base64.encodeToString(data, 0));
		}
		if (pickupOrder != 0) {
			params.put("pickup_order", Integer.toString(pickupOrder));
		}
		Request r = new Request("payments", "signature", mDriverID, bookingId, mToken, true, null, params, null);
		r.forceSSL();
		callPostAPI(r, responseCallback, Payment.class, false, false, "{\"response\":{\"payment\":{}},\"origin\":\"action\"}", loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void driverSignature(int bookingId, byte[] data, int loader, ResponseRunnable<Booking> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		if (data != null && data.length > 0) {
			// Same encoding as signature, posted under the booking's driversignature key.
			params.put("signature", Base64.encodeToString(data, 0));
		}
		Request r = new Request("booking", "driversignature", mDriverID, bookingId, mToken, true, null, params, null);
		r.forceSSL();
		callPostAPI(r, responseCallback, Booking.class, false, false, "{\"response\":{\"payment\":{}},\"origin\":\"action\"}", loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void createCreditcardPayment(int loader, ResponseRunnable<CreditcardPayment> responseCallback) {
		callPostAPI(new Request("creditcardpayment/create", mDriverID, 0, mToken, false, null, null), responseCallback, CreditcardPayment.class, false, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void deleteCreditcardPayment(int id, int loader, ResponseRunnable<CreditcardPayment> responseCallback) {
		callPostAPI(new Request("creditcardpayment/" + String.valueOf(id) + "/delete", mDriverID, 0, mToken, false, null, null), responseCallback, CreditcardPayment.class, false, false, loader);
	}

	@SuppressWarnings({"unchecked", "rawtypes" })
	public void creditCardTypes(String provider, final int loader, ResponseRunnable<Type[]> responseCallback) {
		Request request = new Request("creditcard/types", mDriverID, null, 0, mToken, false);
		// provider goes as a GET parameter only when non-null; creditCardType sends payment_device
		// the same way.
		if (provider != null) {
			request.addGetParam("provider", provider);
		}
		callAPI(request, responseCallback, Type[].class, loader, true);
	}

	@SuppressWarnings({"unchecked", "rawtypes" })
	public void creditCardType(String type, final int loader, ResponseRunnable<Type> responseCallback) {
		Request request = new Request("creditcard/type", mDriverID, null, 0, mToken, false);
		if (type != null) {
			request.addGetParam("payment_device", type);
		}
		callAPI(request, responseCallback, Type.class, loader, true);
	}

	@SuppressWarnings({"unchecked", "rawtypes" })
	public void creditCardToken(final int loader, ResponseRunnable<PaymentDevice> responseCallback) {
		Request request = new Request("creditcard/token", mDriverID, null, 0, mToken, false);
		callAPI(request, responseCallback, PaymentDevice.class, loader, true);
	}

	@SuppressWarnings({"unchecked", "rawtypes" })
	public void apn(String key, int loader, ResponseRunnable<Apn> responseCallback) {
		Hashtable params = new Hashtable();
		// Posts the given client key with no listener dispatch.
		params.put("client_api_key", key);
		callPostAPI(new Request("clients/apn", mDriverID, 0, mToken, false, null, params), responseCallback, Apn.class, false, false, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void ticket(String ticket, final int loader, ResponseRunnable<Driver> responseCallback) {
		Hashtable params = new Hashtable();
		params.put("ticket", ticket);
		// Listener dispatch on, as for streetJob.
		callPostAPI(new Request("drivers/" + mDriverID + "/ticket", mDriverID, 0, mToken, false, null, params), responseCallback, Driver.class, true, true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void streetJob(boolean test, int zone, int fixedPrice, int segments, int passengers, boolean notHired, final int loader, ResponseRunnable<Driver> responseCallback) {
		System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@streetJob");
		Hashtable params = new Hashtable();
		// Reads the live GPS getters rather than the last raw location used by getSyncParams; the
		// position goes only with GPS enabled, while accuracy, speed and bearing always go.
		if (mBackgoundService.GPS().isEnabled()) {
			params.put("lat", Double.toString(mBackgoundService.GPS().getLat()));
			params.put("lng", Double.toString(mBackgoundService.GPS().getLng()));
		}
		params.put("ge", mBackgoundService.GPS().isEnabled() ? "1" : "0");
		params.put("ga", Double.toString(mBackgoundService.GPS().getAccuracy()));
		params.put("gs", Float.toString(mBackgoundService.GPS().getSpeed()));
		params.put("gb", Float.toString(mBackgoundService.GPS().getBearing()));
		if (ClientConfig.getInstance().getCaptureOdometer() && OdometerDistance.getInstance() != null) {
			params.put("odometer", Integer.toString(OdometerDistance.getInstance().getOdometer()));
		}
		boolean isSpoofing = mBackgoundService.GPS().isSpoofedLocation();

		// Same gf rule as getSyncParams.
		if (isSpoofing && (PushedConfig.getInstance().getFakeGPSAction() == 1 || PushedConfig.getInstance().getFakeGPSAction() == 3)) {
			params.put("gf", isSpoofing ? "1" : "0");
		}

		// Each numeric option goes only when positive; notHired and test add "1" flags.
		if (fixedPrice > 0) {
			params.put("fixed_fare", Integer.toString(fixedPrice));
		}
		if (notHired) {
			params.put("not_hired", "1");
		}

		if (test) {
			params.put("test", "1");
		}
		if (segments > 0) {
			params.put("segments", Integer.toString(segments));
		}
		if (passengers > 0) {
			params.put("passengers", Integer.toString(passengers));
		}
		if (zone > 0) {
			params.put("zone_id", Integer.toString(zone));
		}
		callPostAPI(new Request("drivers/" + mDriverID + "/booking", mDriverID, 0, mToken, false, null, params), responseCallback, Driver.class, true, true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void activity(String action, final int loader, ResponseRunnable<Driver> responseCallback) {
		Hashtable params = new Hashtable();
		params.put("action", action);
		// Listener dispatch on.
		callPostAPI(new Request("drivers/" + mDriverID + "/activity", mDriverID, 0, mToken, false, null, params), responseCallback, Driver.class, false, true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void stats(String type, long date, final int loader, ResponseRunnable<Driver> responseCallback) {
		// Nothing is sent while statsRequred() returns true; otherwise date goes when non-zero.
		if(PushedConfig.getInstance().statsRequred()){
			return;
		}
		Hashtable params = new Hashtable();
		params.put("type", type);
		if (date != 0) {
			params.put("date", Long.toString(date));
		}
		callPostAPI(new Request("drivers/" + mDriverID + "/stats", mDriverID, 0, mToken, false, null, params), responseCallback, Driver.class, false, false, "{}", loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void event(String type, final int loader, ResponseRunnable<Driver> responseCallback) {
		Hashtable params = new Hashtable();
		// type goes as data, with listener dispatch on.
		params.put("data", type);
		callPostAPI(new Request("drivers/" + mDriverID + "/event", mDriverID, 0, mToken, false, null, params), responseCallback, Driver.class, false, true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sensorEvent(String sensor, String value, final int loader, ResponseRunnable<Driver> responseCallback) {
		Hashtable params = new Hashtable();
		params.put("sensor", sensor);
		params.put("data", value);
		callPostAPI(new Request("drivers/" + mDriverID + "/sensor", mDriverID, 0, mToken, false, null, params), responseCallback, Driver.class, false, false, "{}", loader);
	}

	/**
	 * Source and destination coordinates go as decimal strings; no listener dispatch.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void route(double srcLatitude, double srcLongitude, double dstLatitude, double dstLongitude, final int loader, ResponseRunnable<Route> responseCallback) {
		Hashtable params = new Hashtable();
		params.put("lat1", Double.toString(srcLatitude));
		params.put("lng1", Double.toString(srcLongitude));
		params.put("lat2", Double.toString(dstLatitude));
		params.put("lng2", Double.toString(dstLongitude));
		callPostAPI(new Request("drivers/" + mDriverID + "/route", mDriverID, 0, mToken, false, null, params), responseCallback, Route.class, false, false, null, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sealCalibration(String calibration, String password, final int loader, ResponseRunnable<Calibration> responseCallback) {
		Hashtable params = new Hashtable();
		params.put("calibration", calibration);
		params.put("password", password);
		// Posted with listener dispatch on.
		callPostAPI(new Request("drivers/" + mDriverID + "/calibration", mDriverID, 0, mToken, false, null, params), responseCallback, Calibration.class, false, true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getTariff(final int loader, ResponseRunnable<Tariff> responseCallback) {
		Hashtable params = new Hashtable();
		callAPI(new Request("tariffs/current", mDriverID, 0, mToken, false, null, params), responseCallback, Tariff.class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getActiveDestinationRequest(final int loader, ResponseRunnable<DestinationRequest> responseCallback) {
		Hashtable params = new Hashtable();
		callAPI(new Request("destinationRequest", mDriverID, 0, mToken, false, null, params), responseCallback, DestinationRequest.class, loader, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void addDestinationRequest(double lat, double lng, int zoneId, final int loader, ResponseRunnable<DestinationRequest> responseCallback) {
		Hashtable params = new Hashtable();
		params.put("lat", Double.toString(lat));
		params.put("lng", Double.toString(lng));
		// The zone is added only when positive; listener dispatch is on.
		if (zoneId > 0) {
			params.put("zone_id", Integer.toString(zoneId));
		}
		callPostAPI(new Request("destinationRequest", "add", mDriverID, 0, mToken, false, null, params, null), responseCallback, DestinationRequest.class, false, true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void removeDestinationRequest(final int loader, ResponseRunnable<DestinationRequest> responseCallback) {
		Hashtable params = new Hashtable();
		callPostAPI(new Request("destinationRequest", "remove", mDriverID, 0, mToken, false, null, params, null), responseCallback, DestinationRequest.class, false, true, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void validateFields(int accountId, String pin, AccountField[] changedFields, int loader, ResponseRunnable<Account> responseCallback) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Same field rule as switchAccount: only non-empty values go into the JSON object, and an
		// empty pin is omitted.
		if (changedFields != null) {
			JSONObject fields = new JSONObject();
			for (AccountField field : changedFields) {
				if (field.getValue() != null && field.getValue().length() > 0) {
					try {
						fields.put(field.getKey(), field.getValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			params.put("fields", fields.toString());
		}
		if (pin != null && pin.length() > 0) {
			params.put("pin", pin);
		}

		callPostAPI(new Request("account/" + accountId + "/validate", mDriverID, 0, mToken, false, null, params), responseCallback, Account.class, false, false, null, loader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void earnings(String mode, final int loader, ResponseRunnable<Earning> responseCallback) {
		// mode is appended to the earnings path, so "week" gives "earnings/week".
		callAPI(new Request("drivers", "earnings/" + mode, mDriverID, 0, mToken, false, null, null, null), responseCallback, Earning.class, loader, true);
	}

	// check app version
	private boolean isAvailableANewVersion(int version) {
		// Any difference counts, so a pushed version below the installed one also triggers the
		// download.
		System.out.println(mVersion + "====" + version);
		return mVersion != version;
	}

	/**
	 * Strips ch from both ends: "0.5.0" gives ".5.", a string made only of ch gives "", and an
	 * empty string makes charAt(0) throw.
	 */
	public static String trim(String s, char ch) {
		int i = 0, j = s.length() - 1;
		for (i = 0; s.charAt(i) == ch; i++) {
			if (i >= j)
				return "";
		}
		for (; s.charAt(j) == ch; j--) {
			if (j <= i)
				return "";
		}
		return s.substring(i, j + 1);
	}
	// Strips leading and trailing '0' characters, then removes the dots
	// (e.g. "2.1.10" becomes 211)
	private static int getIntVersion(String strVersion){
		// The trim also removes trailing zeros, so "1.0", "1.00" and "1" all give 1; anything but
		// digits and dots after the trim throws NumberFormatException.
		return Integer.parseInt(trim(strVersion, '0').replace(".",""));
	}

	/**
	 * Runs on its own thread started from the login task. It streams the APK into the cache
	 * directory, starts the package installer, then answers the login caller with an error-shaped
	 * reply carrying the update text and code 101 instead of the Auth reply. Any failure hides the
	 * loader, goes to ACRA and posts the download-error reply to the caller on the UI thread.
	 * Without a context nothing happens and the caller gets no answer.
	 */
	private void downloadNewVersion(int version, LoginResponse login) {
		try {
			if (mContext != null) {
				URL url = new URL(String.format("https://assets.example/apps/app_%1$d.apk", version));
				URLConnection connection = url.openConnection();
				InputStream in = connection.getInputStream();

				File directory = PathUtil.getCacheDirectory(mContext, "belronex");
				File file = new File(directory, "belroNex.apk");
				FileOutputStream output = new FileOutputStream(file);

				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int len;
					while ((len = in.read(buffer)) > 0) {
						output.write(buffer, 0, len);
					}
					output.flush();
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					output.close();
					in.close();
				}
				Intent intent = new Intent();
				Uri data;
				// From API 24 the installer needs a content URI from FileProvider under
				// "<package>.provider" with read permission granted; older versions take a plain
				// file URI.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
					data = FileProvider.getUriForFile(mContext,
							mContext.getApplicationContext().getPackageName() + ".provider", file);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				else {
					data = Uri.fromFile(file);
				}

				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(data, "application/vnd.android.package-archive");
				mContext.startActivity(intent);
				if (login.loader > 0 && mService != null) {
					mService.hideLoader();
				}
				// Called directly on the download thread, unlike the error path below, which posts
				// to the UI thread.
				login.responseCallback.run(new APIResponse<Auth>().getErrorResponse(mService.getString(R.string.app_update_error_message),mService.getString(R.string.app_update_error_title), 101));

			}
		} catch (Exception e) {
			if (login.loader > 0 && mService != null) {
				mService.hideLoader();
			}
			e.printStackTrace();
			ACRA.getErrorReporter().handleException(e);
			if (mService != null) {
				mService.runOnUiThread(new WeakRunnable<LoginResponse>(login) {
					public void run() {
						LoginResponse login = mParent.get();
						if (login.responseCallback != null) {
							login.responseCallback.run(new APIResponse<Auth>().getErrorResponse(mService.getString(R.string.app_download_error_message),mService.getString(R.string.app_download_error_title), 101));
						}
					}
				});
			}
		}
	}

	public void clear() {
		if (mService != null)
			mService = null;
	}

	/**
	 * Ends the session: reports OFF with the server-corrected seconds, clears identity, stops the
	 * poll loop and waits for pending requests. Returns the millisecond time used for the stats.
	 */
	public long logout(boolean cause,boolean disablemeter) {
		long statsTime = getCurrentTime();
		stats("OFF", (statsTime / 1000), 0, null);
		mDriverRef = "";
		mVehicleRef = "";
		mDriverName = "";
		mStarted = false;
		syncThread = null;
		mAuthenticated = false;
		ConnectionManager.getInstance().awaitEndRequests();
		// With meter mode 2 or 3, disablemeter stops and clears the meter; otherwise a connected
		// meter is disabled, and an unconnected one makes the method return here, before pubsub
		// and the activity are touched.
		if (PushedConfig.getInstance() != null && (PushedConfig.getInstance().getMeterEnabled() == 2 || PushedConfig.getInstance().getMeterEnabled() == 3)) {
			if(disablemeter){
				belroNexMeterManager.getInstance().stop(null);
				belroNexMeterManager.getInstance().clearListeners();
				belroNexMeterManager.getInstance().clearInstance();
			} else{
				if(belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED)
					belroNexMeterManager.getInstance().disableMeter();
				else
					return statsTime;
			}
		}
		StopPubnubSubscription();
		if (mService != null) {
			// cause shows the spoofing message; otherwise the activity is asked for authentication
			// on the UI thread.
			if(cause){
				mService.showSpoofingMessage();
			}else
			mService.runOnUiThread(new WeakRunnable<API>(this) {
				public void run() {
					mParent.get().mService.ensureAuthentication(true);
				}
			});
		}

		return statsTime;
	}

	/**
	 * Full teardown: the poll thread is interrupted, listeners and references are dropped and
	 * mInstance is cleared, so this object cannot serve requests again and getInstance builds a
	 * new one that needs initialize.
	 */
	public void stop() {
		mStarted = false;
		if (syncThread != null) {
			syncThread.interrupt();
		}
		syncThread = null;
		StopPubnubSubscription();
		mDriverSync = null;
		mAuthenticated = false;

		syncThread = null;

		if (mBackgoundService != null) {
			mBackgoundService = null;
		}

		mInstance = null;
		mListeners.clear();
		mStartListeners.clear();
		mConfig = null;
		mPreferences = null;
		if (mLoginTask != null) {
			mLoginTask.clear();
			mLoginTask.cancel(true);
		}
		mLoginTask = null;
	}

	public String getStringVersion() {
		return mStringVersion;
	}

	public String getStringVersionCode() {
		return mStringVersionCode;
	}

	public int getVersion() {
		return mVersion;
	}

	public boolean isStoped() {
		return !mStarted;
	}

	public DriverStatus getDriverStatus() {
		return mDriverStatus;
	}

	public DriverStatusOfflineReason getDriverStatusReason() {
		return mDriverStatusReason;
	}

	/**
	 * Unpausing while started restarts sync when no poll thread is recorded or the recorded one
	 * has died.
	 */
	public void setPaused(boolean paused) {
		mPaused = paused;
		if (!mPaused && mStarted && (syncThread == null || !syncThread.isAlive())) {
			System.out.println("RESTARTED SYNC");
			StartSync();
		}
	}

	public boolean getPaused() {
		return mPaused;
	}

	public Request getOnlineRequest() {
		return new Request("connection", mDriverID, null, mDriverID, mToken, false);
	}

	/**
	 * Applies a reply received in backup mode on a new thread, with listener dispatch. resp is
	 * never null here, so even a body that failed to parse goes to processResponse.
	 */
	public void backupModeRequest(final String response) {
		new Thread() {
			public void run() {
				APIResponse<Driver> resp = new APIResponse<Driver>();
				try {
					resp.fromJSON(response, Driver.class);
				} catch (JSONException e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleException(e);
				}
				if (resp != null) {
					processResponse(resp, true);
				}
			};
		}.start();
	}

	/**
	 * Builds the dialog directly, so it must be called on the UI thread; in backup mode with an
	 * activity it warns and returns false.
	 */
	public boolean canOperate() {
		if (ConnectionManager.getInstance().isBackupMode() && mService != null) {
			new AlertDialog.Builder(mService).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Warning").setMessage("Your phone cannot operate in backup mode. Please contact your dispatch office to resolve this.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
			return false;
		}
		return true;
	}

	public belroNexActivity getInterface() {
		return mService;
	}

	/**
	 * Triggers when the fix is spoofed or GPS is off and the fake-GPS action is 2 or 3. With
	 * action 2 one last sync without callback goes out first; then logout(true, false) shows the
	 * spoofing message. Returns true only when it logged out.
	 */
	public boolean spoofingCheck() {
		if ((mBackgoundService.GPS().isSpoofedLocation() || !mBackgoundService.GPS().isEnabled()) && (PushedConfig.getInstance().getFakeGPSAction() == 2 || PushedConfig.getInstance().getFakeGPSAction() == 3)) {
			if(PushedConfig.getInstance().getFakeGPSAction() != 3 )sync(null);
			logout(true,false);
			return true;
		}
		return false;
	}

	public void addStartListener(Runnable listener) {
		mStartListeners.add(listener);
	}

	public void removeStartListner(Runnable listener) {
		mStartListeners.remove(listener);
	}

	/**
	 * Runs start listeners in insertion order on the thread calling StartSync; the list is a plain
	 * LinkedList, so a listener must not add or remove start listeners while it runs.
	 */
	private void performStart() {
		for (Runnable act : mStartListeners) {
			if (act != null) {
				act.run();
			}
		}
	}

	/**
	 * Device time shifted by the offset from the last sync: with a send time of 10,000 and a
	 * server timestamp of 12,000, a device time of 15,000 gives 17,000. Before any login or sync
	 * both values are 0 and plain device time is returned.
	 */
	public long getCurrentTime() {		
		return System.currentTimeMillis() - (mCurrentLocalTime - mCurrentServerTime);
	}

	/**
	 * Carries the routing settings chosen by callAPI or callPostAPI back to APIResponse together
	 * with the raw body.
	 */
	static class APIResponseRunnable<E> extends com.belroNex.Net.ResponseRunnable<API> {

		ResponseRunnable<E> responseCallback;
		Class<E> type;
		boolean process;
		int loader;
		int format;
		private final Request request;

		public APIResponseRunnable(API parent, ResponseRunnable<E> responseCallback, Class<E> type, boolean process, int loader, int format, Request request) {
			super(parent);
			this.responseCallback = responseCallback;
			this.type = type;
			this.process = process;
			this.loader = loader;
			this.format = format;
			this.request = request;
		}

		@Override
		public void run(String response) throws JSONException, IOException {
			mParent.get().APIResponse(response, responseCallback, type, process, loader, format, request);
		}

	}

	/**
	 * Runs LoginResponseCheckMessage off the UI thread; cancellation is checked only after each
	 * item, and the result hooks do nothing.
	 */
	static class LoginTask extends AsyncTask<LoginResponse, Integer, Integer> {

		WeakReference<API> mParent;

		public LoginTask (API parent){
			mParent = new WeakReference<API>(parent);
		}

		@Override
		protected Integer doInBackground(LoginResponse... params) {
			for(LoginResponse login : params){
				mParent.get().LoginResponseCheckMessage(login);
				if(isCancelled()){
					break;
				}
			}
			return null;
		}

		@Override
		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}

		public void clear(){
			if(mParent!= null)mParent.clear();
			mParent = null;
		}				

		@Override
		protected void onPostExecute(Integer result) {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

	}
}
