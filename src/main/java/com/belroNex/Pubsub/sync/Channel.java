/*
 * Base for channels that publish JSON through a Publisher obtained from Publisher.from for the
 * given channel, while holding the activity only weakly.
 */
package com.belroNex.Pubsub.sync;

import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Pubsub.Publisher;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class Channel {
	/**
	 * Weak so the channel does not keep the activity alive; Service() returns null once it is
	 * collected.
	 */
	private final WeakReference<belroNexActivity> mService;
	private final Publisher mPublisher;
	
	public Channel (belroNexActivity iactivity, PubsubChannel channel) {
		mService = new WeakReference<>(iactivity);
		mPublisher = Publisher.from(channel);
	}
	
	protected belroNexActivity Service() { return mService.get(); }
	
	protected void publish(JSONObject msg, ChannelCallback callback) {
		mPublisher.publish(msg, callback);
	}
	
	public void destroy() {
		mPublisher.destroy();
	}
}
