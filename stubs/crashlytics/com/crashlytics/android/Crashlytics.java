// Stand-in for Crashlytics (com.crashlytics.android, not served here): the kit belroNexApplication hands to Fabric.with.
package com.crashlytics.android;

/**
 * A kit that only exists to be passed to Fabric; it reports nothing.
 */
public class Crashlytics {

	public Crashlytics() {
	}
}
