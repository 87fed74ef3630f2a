package com.belroNex.Util;

import android.content.Intent;

/**
 * Receives the activity results that the activity passes on to its registered listeners.
 */
public interface IActivityRunnerListener {
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
