/*
 * Hands out channels: one shared SyncChannel for the "driver_position" publish channel, created
 * lazily and kept until destroy(), and a new BookingChannel on every request.
 */
package com.belroNex.Pubsub.sync;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.Driver.belroNexActivity;

public class ChannelManager {
	private static SyncChannel mSyncChannel = null;
	private static final String SYNC_CHANNEL = "driver_position";
	
	public ChannelManager() {
	}
	
	public static SyncChannel SyncChannel(belroNexActivity iactivity) {
		// Returns null while no pubsub channels are configured or no such publish channel exists;
		// once created, the same instance is returned whatever activity is passed.
		if (ClientConfig.getInstance().getPubsubChannels() != null && mSyncChannel == null) {
			PubsubChannel channel = ClientConfig.getInstance().getPubsubChannels().getPublishChannel(SYNC_CHANNEL);
			if (channel != null) {
				mSyncChannel = new SyncChannel(iactivity, channel);
			}
		}
		return mSyncChannel;
	}
	
	public static void destroy() {
		if (mSyncChannel != null) {
			mSyncChannel.destroy();
		}
		// Cleared even when already null, so the next SyncChannel call builds a fresh instance.
		mSyncChannel = null;
	}
	
	public static BookingChannel BookingChannel(belroNexActivity iactivity, PubsubChannel channel) {
		BookingChannel bookingChannel = null;
		if (ClientConfig.getInstance().getPubsubChannels() != null) {
			bookingChannel = new BookingChannel(iactivity, channel);
		}
		return bookingChannel;
	}
}
