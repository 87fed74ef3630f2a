package com.belroNex.Util.base.interactor;

import com.belroNex.Driver.belroNexActivity;

/**
 * Class used to store the current belroNexActivity instance.<br/>
 * It is provided as a singleton instance through Dagger.
 */

public class ActivityInteractor {
	/**
	 * Null until set. Because one instance is shared, each setter call replaces the activity for
	 * every holder.
	 */
	private belroNexActivity belroNexActivity;

	public belroNexActivity getiCabbiActivity() {
		return belroNexActivity;
	}

	public void setiCabbiActivity(final belroNexActivity belroNexActivity) {
		this.belroNexActivity = belroNexActivity;
	}
}
