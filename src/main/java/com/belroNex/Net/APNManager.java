package com.belroNex.Net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belroNex.API.API;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Apn;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.ResponseRunnable;

import java.lang.ref.WeakReference;

/**
 * Puts the company's mobile data access point (APN), as the server gives it for the company key,
 * on the device and makes it the preferred one. Writing APNs needs WRITE_APN_SETTINGS, which the
 * platform grants only to system and carrier apps; elsewhere the write is refused and logged.
 */
public class APNManager {
	private static final String TAG = APNManager.class.getSimpleName();
	private static final Uri APN_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	private static APNManager mInstance;

	/**
	 * Held weakly so this singleton does not keep the service alive.
	 */
	private WeakReference<Context> mContext;

	public static APNManager getInstance() {
		if (mInstance == null)
			mInstance = new APNManager();
		return mInstance;
	}

	public static void clearInstance() {
		mInstance = null;
	}

	/**
	 * With a context, asks the server for the APN once the device is set up for a company (it has
	 * the company key). Null lets go of the context, and an answer still on its way is dropped.
	 */
	public void initialize(Context context) {
		if (mContext != null)
			mContext.clear();
		mContext = null;
		if (context == null)
			return;
		mContext = new WeakReference<Context>(context);

		final String key = Driverauth.getInstance().getAppKey();
		if (key == null || key.length() == 0)
			return;
		// The service sets the API up only after calling this, so the request goes out once its start has run.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				API.getInstance().apn(key, 0, new ResponseRunnable<Apn>() {
					@Override
					public void run(APIResponse<Apn> response) {
						if (response != null && response.succeded() && response.getResponse() != null)
							apply(response.getResponse());
					}
				});
			}
		});
	}

	private void apply(Apn apn) {
		Context context = mContext == null ? null : mContext.get();
		if (context == null || apn.getApn() == null)
			return;
		String numeric = apn.getMcc() + apn.getMnc();
		ContentResolver resolver = context.getContentResolver();
		try {
			long id = find(resolver, apn.getApn(), numeric);
			if (id < 0) {
				ContentValues values = new ContentValues();
				values.put("name", apn.getName() != null ? apn.getName() : apn.getApn());
				values.put("apn", apn.getApn());
				values.put("proxy", apn.getProxy());
				values.put("port", apn.getPort());
				values.put("user", apn.getUsername());
				values.put("password", apn.getPassword());
				values.put("server", apn.getServer());
				values.put("mmsc", apn.getMmsc());
				values.put("mmsproxy", apn.getMmsProxy());
				values.put("mmsport", apn.getMmsPort());
				values.put("mcc", apn.getMcc());
				values.put("mnc", apn.getMnc());
				values.put("numeric", numeric);
				values.put("authtype", apn.getAuthenticationType());
				values.put("type", apn.getApnType());
				Uri row = resolver.insert(APN_URI, values);
				if (row == null)
					return;
				id = Long.parseLong(row.getLastPathSegment());
			}
			ContentValues preferred = new ContentValues();
			preferred.put("apn_id", id);
			resolver.update(PREFERRED_APN_URI, preferred, null, null);
		} catch (Exception e) {
			Log.w(TAG, "The APN " + apn.getApn() + " could not be set", e);
		}
	}

	/**
	 * The id of the device's entry with this APN and operator, or -1.
	 */
	private static long find(ContentResolver resolver, String apn, String numeric) {
		Cursor cursor = resolver.query(APN_URI, new String[] { "_id" }, "apn = ? AND numeric = ?", new String[] { apn, numeric }, null);
		if (cursor == null)
			return -1;
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}
}
