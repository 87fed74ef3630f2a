/*
 * Hands out a shared sync channel, created on first use, and a new booking channel on each
 * request, both built from the client PubNub settings. Either result is null when those settings,
 * or the "sync" channel name, are absent. destroy tears down the shared channel so the next
 * request builds a fresh one.
 */
package com.belroNex.Net.pubnub;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.belroNexActivity;

public class ChannelManager {

	private static final String SYNC_CHANNEL = "sync";
	private static SyncChannel mSyncChannel = null;
	
	public static SyncChannel SyncChannel(belroNexActivity service){
		if(ClientConfig.getInstance().getClientPubnub() != null) {
			// The channel is built only once. Later calls return the same instance whatever
			// activity they pass.
			if(mSyncChannel == null){
				String channel = ClientConfig.getInstance().getClientPubnub().getChannel(SYNC_CHANNEL);
				if(channel != null){
					mSyncChannel = new SyncChannel(service, channel, 
							ClientConfig.getInstance().getClientPubnub().getAuthKey(),
							ClientConfig.getInstance().getClientPubnub().getPublishKey(), 
							ClientConfig.getInstance().getClientPubnub().getSubscribeKey());
				}
			}
		}
		
		return mSyncChannel;
	}
	
	public static void destroy(){
		if(mSyncChannel != null){
			mSyncChannel.destroy();
		}
		// Clearing the field makes the next SyncChannel call build a new instance.
		mSyncChannel = null;
	}
	
	public static BookingChannel BookingChannel(belroNexActivity service, String channel){
		if(ClientConfig.getInstance().getClientPubnub() != null) {
			// Each call builds a new instance, and each instance starts its own GPS timer and
			// listener.
			return new BookingChannel(service, channel, 
					ClientConfig.getInstance().getClientPubnub().getAuthKey(),
					ClientConfig.getInstance().getClientPubnub().getPublishKey(), 
					ClientConfig.getInstance().getClientPubnub().getSubscribeKey());
		}
		
		return null;
	}
}
