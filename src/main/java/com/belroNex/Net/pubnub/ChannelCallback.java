/*
 * Optional success and error hooks for a publish; both do nothing unless overridden.
 */
package com.belroNex.Net.pubnub;

public abstract class ChannelCallback {

	public void success(){};
	public void error(String error){};
}
