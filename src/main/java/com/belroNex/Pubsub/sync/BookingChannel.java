/*
 * Sends a booking status event, {"event":"booking","payload":{status, booking_id, timestamp}},
 * through the channel's publisher with no callback, so delivery results are not reported.
 */
package com.belroNex.Pubsub.sync;

import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.Driver.belroNexActivity;

import org.json.JSONObject;

public class BookingChannel extends SyncChannel {
	
	public BookingChannel(belroNexActivity iactivity, PubsubChannel channel) {
		super(iactivity, channel);
	}
	
	@Override
	public void sendStatus(String requestStatus, int requestId) {
		try {
			// Create the JSON object
			JSONObject msg = new JSONObject();
			msg.put("event", "booking");
			JSONObject payload = new JSONObject();
			// Set up the base message format
			msg.put("payload", payload);
			payload.put("status", requestStatus);
			payload.put("booking_id", requestId);
			// Timestamp in whole seconds: 12345 ms becomes 12.
			payload.put("timestamp", System.currentTimeMillis() / 1000);
			
			publish(msg, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
