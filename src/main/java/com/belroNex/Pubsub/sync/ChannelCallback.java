/*
 * Both methods default to doing nothing, so subclasses override only what they need.
 */
package com.belroNex.Pubsub.sync;

public abstract class ChannelCallback {
	public void success() {
	}
	
	public void error(String msg) {
	}
}
