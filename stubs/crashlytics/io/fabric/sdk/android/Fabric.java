// Stand-in for Fabric (io.fabric.sdk.android, not served here): belroNexApplication.onCreate starts it with its kits.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Keeps the context and kits it was started with; nothing is sent anywhere.
 */
public class Fabric {

	private static volatile Fabric sInstance;

	private final Context mContext;
	private final Object[] mKits;

	private Fabric(Context context, Object[] kits) {
		mContext = context;
		mKits = kits;
	}

	public static Fabric with(Context context, Object... kits) {
		sInstance = new Fabric(context, kits);
		return sInstance;
	}
}
