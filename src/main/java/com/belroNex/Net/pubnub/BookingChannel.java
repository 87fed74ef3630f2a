/*
 * Publishes booking status events on a channel given at construction. Because it extends
 * SyncChannel, each instance also starts that class's one-shot GPS timer and location listener.
 */
package com.belroNex.Net.pubnub;

import com.belroNex.Driver.belroNexActivity;

import org.json.JSONObject;

public class BookingChannel extends SyncChannel {

	public BookingChannel(belroNexActivity service, String channel, String authKey, String publish_key, String subscribe_key) {
		super(service, channel, authKey, publish_key, subscribe_key);
	}

	@Override
	public void sendStatus(String satus, int bookingId) {
		try {
			JSONObject message = new JSONObject();
			message.put("event", "booking");

			JSONObject payload = new JSONObject();
			message.put("payload", payload);

			payload.put("status", satus);
			payload.put("booking_id", bookingId);
			// The timestamp is in Unix seconds: 5,999 ms becomes 5.
			payload.put("timestamp", System.currentTimeMillis() / 1000);

			publish(message, null);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
