package com.belroNex.Util.base.google;

import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Class used to manage Google API operations
 */
public class GoogleApiUtils {

	/**
	 * Request code for the resolution dialog. The activity's result callback receives this code
	 * after the user acts on it.
	 */
	public static final int	PLAY_SERVICES_RESOLUTION_REQUEST = 1972;
	/**
	 * Checks that the Google Play services are installed and available
	 *
	 * @param activity - the activity used for the check and the error dialog
	 * @return true if all needed Google Play services are available otherwise false
	 */
	public static boolean checkGooglePlayServices(final FragmentActivity activity) {
		/** Activity may be finished or destroyed already, in such case, no operations allowed */
		if (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
			// A finishing or destroyed activity cannot show the dialog. isDestroyed exists only
			// from API 17, so older versions check isFinishing alone.
			return false;
		}

		try {
			final GoogleApiAvailability	googleAPI = GoogleApiAvailability.getInstance();
			final int 					result = googleAPI.isGooglePlayServicesAvailable(activity);

			if (result != ConnectionResult.SUCCESS) {

				// Errors the user cannot resolve return false without showing any dialog.
				if(googleAPI.isUserResolvableError(result)) {
					googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				}
				return false;
			}
		} catch (Exception e) {
			// Any failure during the check counts as services unavailable.
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
