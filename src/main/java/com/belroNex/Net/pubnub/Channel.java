/*
 * Base class for PubNub channels. It builds a client from the given keys and auth key, requests
 * server time to set a connected flag, and publishes JSON messages to one fixed channel. The
 * owning activity is held weakly, and publish results reach callers through WeakCallback, so
 * pending requests do not keep this channel alive. destroy drops the client.
 */
package com.belroNex.Net.pubnub;

import com.belroNex.Driver.belroNexActivity;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class Channel {

	private boolean mConnected = false;
	private final WeakReference<belroNexActivity> mService;
	private String mChannel;
	private Pubnub mPubnub;
	private Callback mCallback = new Callback() {
		public void successCallback(String channel, Object message) {
		}
		
		public void errorCallback(String channel, PubnubError error) {
			
		}
	};
	
	public Channel(belroNexActivity service, String channel, String authKey, String publish_key, String subscribe_key){
		mService = new WeakReference<belroNexActivity>(service);

		mChannel = channel;
		mPubnub = new Pubnub(publish_key, subscribe_key);
		mPubnub.setAuthKey(authKey);
		// The connected flag becomes true when the server-time request succeeds and false when it
		// fails.
		mPubnub.time(new WeakCallback<Channel>(this) {
			@Override
			public void successCallback(String channel, Object response) {
				mConnected = true;
			}
			
			@Override
			public void errorCallback(String channel, PubnubError error) {
				mConnected = false;
			}
		});
	}
	
	/**
	 * Returns null once the activity has been garbage collected.
	 */
	protected belroNexActivity Service(){
		return mService.get();
	}
	
	
	protected void publish(JSONObject message, ChannelCallback callback){
		// The caller's callback rides along as the WeakCallback's data. A null callback means the
		// publish result is ignored.
		mPubnub.publish(mChannel, message, new WeakCallback<Channel>(this, callback) {
            @Override
            public void successCallback(String channel, Object response) {
            	if(mData != null){
            		ChannelCallback callback = (ChannelCallback)mData;
            		callback.success();
            	}
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
            	if(mData != null){
            		ChannelCallback callback = (ChannelCallback)mData;
            		callback.error(error.getErrorString());
            	}
            }
        });

	}
	
	public void destroy(){
	
		// Only the client reference is dropped here; subclasses release their own resources before
		// calling this.
		mPubnub = null;
	}
}
