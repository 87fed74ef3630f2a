package com.belroNex.Net;

import android.location.Location;
import android.text.TextUtils;

import com.belroNex.API.ApiUtils;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.PushedConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private String mApiHost;

	private String mObject;
	private String mMethod;
	private int mResourceId;
	private int mDriverId;
	private String mToken;
	private boolean mSecure;

	private HashMap<String, String> mGetData;
	private HashMap<String, String> mPostData;

	private HashMap<String, String> mBackupGetData;
	private HashMap<String, String> mBackupPostData;

	private int mBackupId;
	private boolean mBackupType;
	private int mBackupRetries;

	private Map<String, String> mSyncParams;
	private int mFormat;
	private boolean mForeceSecure;

	public Request(String object, int driverId, boolean secure) {
		this(object, null, driverId, 0, null, secure,
				null, null, null);
	}

	public Request(String object, int driverId,
			Hashtable<String, String> postData, boolean secure) {
		this(object, null, driverId, 0, null, secure,
				null, postData, null);
	}

	public Request(String object, int driverId,
			Hashtable<String, String> getData, int resourceId, String token,
			boolean secure) {
		this(object, null, driverId, resourceId, token, secure, getData, null,
				null);
	}

	public Request(String object, int driverId, int resourceId, String token,
			boolean secure, Hashtable<String, String> getData,
			Hashtable<String, String> postData) {
		this(object, null, driverId, resourceId, token, secure, getData,
				postData, null);
	}

	public Request(int backupId, boolean backupType, int retries) {
		mBackupId = backupId;
		mBackupType = backupType;
		mBackupRetries = retries;

		mGetData = new HashMap<String, String>();
		mSyncParams = new HashMap<String, String>();
		mPostData = new HashMap<String, String>();

		mBackupGetData = new HashMap<String, String>();
		mBackupPostData = new HashMap<String, String>();
	}

	public Request(String object, String method, int driverId, int resourceId,
			String token, boolean secure, Hashtable<String, String> queryData,
			Hashtable<String, String> postData,
			Hashtable<String, String> additionalQueryData) {
		mObject = object;
		mMethod = method;
		mResourceId = resourceId;
		mDriverId = driverId;
		mSecure = secure;
		mToken = token;

		mForeceSecure = false;

		mGetData = new HashMap<String, String>();
		mSyncParams = new HashMap<String, String>();
		mPostData = new HashMap<String, String>();

		mBackupGetData = new HashMap<String, String>();
		mBackupPostData = new HashMap<String, String>();

		if (queryData != null) {
			for (String key : queryData.keySet()) {
				addGetParam(key, queryData.get(key));
			}
		}

		if (postData != null) {
			for (String key : postData.keySet()) {
				addPostParam(key, postData.get(key));
			}
		}

		if (additionalQueryData != null) {
			for (String key : additionalQueryData.keySet()) {
				addPostParam(key, additionalQueryData.get(key));
			}
		}
	}

	public void setApiHost(String apiHost) {
		mApiHost = apiHost;
	}

	public void addGetParam(String name, String value) {
		mGetData.put(name, value);
	}

	public void addPostParam(String name, String value) {
		mPostData.put(name, value);
	}

	public void addBackupGetParam(String name, String value) {
		mBackupGetData.put(name, value);
	}

	public void addBackupPostParam(String name, String value) {
		mBackupPostData.put(name, value);
	}

	public String getMethod() {
		return mMethod;
	}

	public String getObject() {
		return mObject;
	}

	public int getResourceId() {
		return mResourceId;
	}

	public boolean getSecure() {
		return mSecure;
	}

	public void forceSSL() {
		mForeceSecure = true;
	}

	public boolean isSecure() {
		boolean forceSSL = mForeceSecure || Driverauth.getInstance().getSSL();

		return (getSecure() && PushedConfig.getInstance().getAllowSSL())
				|| forceSSL;
	}

	public String getURL() {
		String result = null;

		if (mResourceId <= 0) {
			result = ApiUtils.getURL(mObject, mMethod, getGetParams(),
					getHostName(), mDriverId, mToken, mSecure, mForeceSecure);
		} else {
			result = ApiUtils.getURL(mObject, mMethod, getGetParams(),
					getHostName(), mDriverId, mToken, mResourceId, mSecure,
					mForeceSecure);
		}

		System.out.println(result);

		return result;
	}

	private HashMap<String, String> getGetParams() {

		HashMap<String, String> result = new HashMap<String, String>(mGetData);

		if (mSyncParams != null)
			result.putAll(mSyncParams);

		return result;
	}

	public URL getURLObject() throws IOException {
		String urlString = "";

		if (mBackupId > 0 && mBackupGetData.size() > 0) {
			mGetData.putAll(mBackupGetData);
		}

		if (mResourceId <= 0) {
			urlString = ApiUtils.getURL(mObject, mMethod, getGetParams(),
					getHostName(), mDriverId, mToken, mSecure, mForeceSecure);
		} else {
			urlString = ApiUtils.getURL(mObject, mMethod, getGetParams(),
					getHostName(), mDriverId, mToken, mResourceId, mSecure,
					mForeceSecure);
		}

		return new URL(urlString);
	}

	private String getHostName() {
		return ((mObject.equalsIgnoreCase("driverauth")) ? "http://"
				+ mApiHost + "/common/" : "http://"
				+ Driverauth.getInstance().getHost());
	}

	public HashMap<String, String> getPostParamsList() {
		if (mBackupId > 0 && mBackupPostData.size() > 0) {
			mPostData.putAll(mBackupPostData);
		}

		return mPostData;
	}

	public String getPostParams() {
		if (mBackupId > 0 && mBackupPostData.size() > 0) {
			mPostData.putAll(mBackupPostData);
		}

		ArrayList<String> items = new ArrayList<String>();
		Iterator<Map.Entry<String, String>> entries = mPostData.entrySet()
				.iterator();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();

			try {
				items.add(entry.getKey()
						+ "="
						+ URLEncoder.encode((entry.getValue() == null) ? ""
								: entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return TextUtils.join("&", items.toArray());
	}

	public String toSmsGet() {
		if (mResourceId > 0) {
			return ApiUtils.getURL(mObject, mMethod, getGetParams(), "",
					mDriverId, mToken, mResourceId, mSecure, mForeceSecure);
		} else {
			return ApiUtils.getURL(mObject, mMethod, getGetParams(), "",
					mDriverId, mToken, mSecure, mForeceSecure);
		}
	}

	public String toSmsPost() {
		String result = ApiUtils.getURL(mObject, mMethod, getGetParams(), "",
				mDriverId, mToken, mSecure, mForeceSecure);
		result += "$" + getPostParams();

		return result;
	}

	public String toJSON() {
		JSONObject result = new JSONObject();
		try {
			if (mObject != null && mObject.length() > 0)
				result.put("object", mObject);

			if (mMethod != null && mMethod.length() > 0)
				result.put("method", mMethod);

			result.put("resource", String.valueOf(mResourceId));
			result.put("driver", String.valueOf(mDriverId));
			result.put("format", String.valueOf(mFormat));
			result.put("secure", String.valueOf(mSecure));
			result.put("force", String.valueOf(mForeceSecure));

			if (mToken != null && mToken.length() > 0)
				result.put("token", mToken);

			if (mGetData != null && mGetData.size() > 0) {
				JSONObject params = new JSONObject();

				Iterator<Map.Entry<String, String>> entries = mGetData
						.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, String> entry = entries.next();
					params.put(entry.getKey(), entry.getValue());
				}

				result.put("get", params);
			}

			if (mSyncParams != null && mSyncParams.size() > 0) {
				JSONObject params = new JSONObject();

				Iterator<Map.Entry<String, String>> entries = mSyncParams
						.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, String> entry = entries.next();
					params.put(entry.getKey(), entry.getValue());
				}

				result.put("sync", params);
			}

			if (mPostData != null && mPostData.size() > 0) {
				JSONObject params = new JSONObject();

				Iterator<Map.Entry<String, String>> entries = mPostData
						.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, String> entry = entries.next();
					params.put(entry.getKey(), entry.getValue());
				}

				result.put("post", params);
			}

			if (mBackupGetData != null && mBackupGetData.size() > 0) {
				JSONObject params = new JSONObject();

				Iterator<Map.Entry<String, String>> entries = mBackupGetData
						.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, String> entry = entries.next();
					params.put(entry.getKey(), entry.getValue());
				}

				result.put("get_backup", params);
			}

			if (mBackupPostData != null && mBackupPostData.size() > 0) {
				JSONObject params = new JSONObject();

				Iterator<Map.Entry<String, String>> entries = mBackupPostData
						.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, String> entry = entries.next();
					params.put(entry.getKey(), entry.getValue());
				}

				result.put("post_backup", params);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result.toString();
	}

	public void fromJSON(String json) {
		try {
			JSONObject response = new JSONObject(json);
			if (response != null) {
				mObject = (response.has("object")) ? response
						.getString("object") : null;
				mMethod = (response.has("method")) ? response
						.getString("method") : null;
				mResourceId = (response.has("resource")) ? response
						.getInt("resource") : 0;
				mDriverId = (response.has("driver")) ? response
						.getInt("driver") : 0;

				mSecure = (response.has("secure")) ? response
						.getBoolean("secure") : false;
				mForeceSecure = (response.has("force")) ? response
						.getBoolean("force") : false;

				mToken = (response.has("token")) ? response.getString("token")
						: null;

				mFormat = (response.has("format")) ? response.getInt("format")
						: 0;

				if (response.has("get")) {
					JSONObject params = response.getJSONObject("get");
					if (params != null) {
						Iterator<String> keys = params.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							addGetParam(key, params.getString(key));
						}
					}
				}

				if (response.has("sync")) {
					JSONObject params = response.getJSONObject("sync");
					if (params != null) {
						Iterator<String> keys = params.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							mSyncParams.put(key, params.getString(key));
						}
					}
				}

				if (response.has("post")) {
					JSONObject params = response.getJSONObject("post");
					if (params != null) {
						Iterator<String> keys = params.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							addPostParam(key, params.getString(key));
						}
					}
				}

				if (response.has("get_backup")) {
					JSONObject params = response.getJSONObject("get_backup");
					if (params != null) {
						Iterator<String> keys = params.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							addBackupGetParam(key, params.getString(key));
						}
					}
				}

				if (response.has("post_backup")) {
					JSONObject params = response.getJSONObject("post_backup");
					if (params != null) {
						Iterator<String> keys = params.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							addBackupPostParam(key, params.getString(key));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getFormat() {
		return mFormat;
	}

	public void setFormat(int format) {
		mFormat = format;
	}

	public int getBackupID() {
		return mBackupId;
	}

	public int getBackupRetries() {
		return mBackupRetries;
	}

	public boolean getBackupType() {
		return mBackupType;
	}

	public void setSyncParams(Map<String, String> params) {
		mSyncParams = params;
	}

	public Location getLocation() {
		if (mSyncParams != null && mSyncParams.containsKey("l")
				&& mSyncParams.containsKey("ga")) {
			Location result = new Location("belroNex");
			try {
				String loc = mSyncParams.get("l");
				if (loc == null)
					return null;

				String[] locSplited = loc.split(",");
				if (locSplited.length >= 2) {
					result.setLatitude(Double.parseDouble(locSplited[0]));
					result.setLongitude(Double.parseDouble(locSplited[1]));
				}

				result.setAccuracy((float) Double.parseDouble(mSyncParams
						.get("ga")));
				return result;
			} catch (Exception ex) {
				return null;
			}

		}

		return null;
	}
}
