/*
 * Holds the named pub/sub channels read from a JSON payload, in one map for subscribe channels and
 * one for publish channels, each keyed by channel name. fromJSONObject walks the "subscribe" and
 * "publish" objects, builds a PubsubChannel from each entry and stores it under its key. The
 * getters then look channels up by that name. clearObject empties both maps, but fromJSONObject
 * does not empty them itself, so an entry whose name is already stored is replaced and all other
 * entries stay.
 */
package com.belroNex.API.Entities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PubsubChannels extends Entity {

	// ------------------------------------------------------------------
	// Constants section
	// ------------------------------------------------------------------
	private static final String DRIVER_SYNC = "driver_sync";

	// ------------------------------------------------------------------
	// Variables section
	// ------------------------------------------------------------------
	private Map<String, PubsubChannel> mSubscribers;
	private Map<String, PubsubChannel> mPublishers;

	// ------------------------------------------------------------------
	// Constructors section
	// ------------------------------------------------------------------
	public PubsubChannels() {
		super();
		mSubscribers = new HashMap<String, PubsubChannel>();
		mPublishers = new HashMap<String, PubsubChannel>();
	}

	// ------------------------------------------------------------------
	// IAPIData section
	// ------------------------------------------------------------------

	public void fromJSONObject(JSONObject jObj) throws JSONException {
		super.fromJSONObject(jObj);

		if (jObj.has("subscribe")) {
			final JSONObject channels = jObj.optJSONObject("subscribe");
			if (channels != null) {
				final Iterator<String> it = channels.keys();
				if (it != null) {
					while (it.hasNext()) {
						final String key = it.next();
						final PubsubChannel channel = new PubsubChannel();
						// getJSONObject throws JSONException when an entry is not an object, and
						// the channels read before it stay in the map.
						channel.fromJSONObject(channels.getJSONObject(key));
						mSubscribers.put(key, channel);
					}
				}
			}
		}

		if (jObj.has("publish")) {
			final JSONObject channels = jObj.optJSONObject("publish");
			if (channels != null) {
				final Iterator<String> it = channels.keys();
				if (it != null) {
					while (it.hasNext()) {
						final String key = it.next();
						final PubsubChannel channel = new PubsubChannel();
						channel.fromJSONObject(channels.getJSONObject(key));
						mPublishers.put(key, channel);
					}
				}
			}
		}
	}

	protected void clearObject() {
		super.clearObject();

		mSubscribers.clear();
		mPublishers.clear();
	}

	// ------------------------------------------------------------------
	// 2. Public section
	// ------------------------------------------------------------------

	public PubsubChannel getSubscribeChannel(final String strName) {
		// Returns null for a name with no stored channel rather than throwing.
		return mSubscribers.containsKey(strName) ? mSubscribers.get(strName)
				: null;
	}

	public PubsubChannel getPublishChannel(final String strName) {
		return mPublishers.containsKey(strName) ? mPublishers.get(strName)
				: null;
	}

	// Convenience getter
	public PubsubChannel getSubscribeDriverSyncChannel() {
		return getSubscribeChannel(DRIVER_SYNC);
	}
}
