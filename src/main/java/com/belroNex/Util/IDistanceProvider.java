package com.belroNex.Util;

import com.belroNex.Util.Devices.Connection.ConnectionService;

import org.json.JSONObject;

/**
 * A source of travelled distance (GPS, OBD or both) that reports to its listeners.
 */
public interface IDistanceProvider {
	public void addListener(IDistanceProviderListener callback);
	public void removeListener(IDistanceProviderListener callback);
	public void start();
	public void stop();
	public void clear();
	public void destroy();
	public boolean isMoving();
	public boolean isAvailable();
	public void loadState(JSONObject state);
	public void saveState(JSONObject state);
	public void setStraightLineConfigs(int distanceFromStart, int devianse);
	public ConnectionService getConnectionService();
	public void clearConncetionService();
}
