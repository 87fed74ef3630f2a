package com.belroNex.Util;

/**
 * Events of a distance provider. The int is the provider that became available or unavailable.
 */
public interface IDistanceProviderListener {
	public void onAvailable(int provider);
	public void onUnavailable(int provider);
	public void onMovement(float distance, float speed, Object data);
}
