/*
 * Holds PubNub publish, subscribe and auth keys, plus a map from channel names to channel ids, all
 * read from a JSON object. getChannel looks up a channel id by its name.
 */
package com.belroNex.API.Entities;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientPubnub extends Entity {
	
	private String mPublishKey;	
	private String mSubscribeKey;
	private String mAuthKey;
	private Hashtable<String, String> mChannels;
	
    @Override
	public void fromJSONObject(final JSONObject jObj) throws JSONException {
    	super.fromJSONObject(jObj);
    	// A missing key and the literal text "null" both give a null field. For example,
    	// {"publish_key":"null"} leaves mPublishKey null, so callers only need to test for null.
    	mPublishKey= jObj.has("publish_key") && !jObj.optString("publish_key").equals("null") ? jObj.optString("publish_key") : null;
		mSubscribeKey = jObj.has("subscribe_key") && !jObj.optString("subscribe_key").equals("null") ? jObj.optString("subscribe_key") : null;
		mAuthKey = jObj.has("auth_key") && !jObj.optString("auth_key").equals("null") ? jObj.optString("auth_key") : null;
		// The map is rebuilt on every parse, so entries from an earlier parse never remain. A
		// missing "channels" object leaves it empty.
		mChannels = new Hashtable<String, String>();
		JSONObject channelsJSON = jObj.has("channels") ? jObj.getJSONObject("channels") : null;
		if(channelsJSON != null) {
			Iterator<String> it = channelsJSON.keys();
			if(it != null)
				while(it.hasNext()) {
					String key = it.next();
					mChannels.put(key, channelsJSON.getString(key));
				}		
		}
	}
	
    @Override
	protected void clearObject() {
		super.clearObject();
		mPublishKey = null;		
		mSubscribeKey = null;
		mAuthKey = null;
		// The map is reset to an empty map rather than null, so getChannel still works after
		// clearing.
		mChannels = new Hashtable<String, String>();
	}
		
	public String getPublishKey() {
		return mPublishKey;
	}
	
	public String getSubscribeKey() {
		return mSubscribeKey;
	}
	
	public String getAuthKey() {
		return mAuthKey;
	}
	
	public String getChannel(String name) {
		// Unknown names give null, which callers treat as "channel not configured".
		return mChannels.containsKey(name) ? mChannels.get(name) : null;
	}
}
