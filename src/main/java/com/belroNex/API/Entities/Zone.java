/*
 * Models a dispatch zone parsed from server JSON: its id, title, position and counts, stats,
 * drivers, polygon bounds, auto-POB thresholds, group colour and flags. inZone tests a device
 * Location against the bounds polygon through Geometry, and getBounds hands out the polygon as a
 * copied array, or null when there are no bounds. Stats and drivers are replaced only when their
 * keys are present, while bounds are cleared on every parse. Reusing one instance across updates
 * therefore keeps old stats and drivers but never old bounds.
 */
package com.belroNex.API.Entities;

import android.graphics.Color;
import android.location.Location;

import com.belroNex.Util.gps.Geometry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone extends Entity
{
	//.. zone_id, ref, title, position, total, rc, stats, drivers, bids

	private String mPersonalID;
	/**
	 * Public, so callers can set it directly as well as through setTitle or the title constructor.
	 */
	public String mTitle;
	private int mPosition;
	private int mTotal;
	private int mRequests;
	private ZoneStats mStats;
	private DriverInfo[] mDrivers;
	/**
	 * Created with the object so addBound works on a zone built in code, without any parse.
	 */
	private ArrayList<GPSPoint> mBounds = new ArrayList<GPSPoint>();
	private boolean mEligible;
	private double mLatitude;
	private double mLongitude;
	private long mActivationTime;
	private int mAutoPOBDistanceFrom;
	private int mAutoPOBDistanceTo;
	private int mAutoPOBSpeed;
	private boolean mHighlightToDriver;
	private int mBids;
	private String mGroup;
	private int mGroupColour;
	private boolean mDeleted;
	private boolean mPassengerFavorite;

	/**
	 * Builds a zone with only a title and an empty bounds list; every other field keeps its
	 * default.
	 */
	public Zone(String title)
	{
		mTitle = title;
	}

	public Zone()
	{
		super();
	}

	/**
	 * Result of inZone. Inside means the point is inside and the value from Geometry.distance is
	 * larger than the location's accuracy. NotInDistance means inside but within that accuracy.
	 * Outside means not inside.
	 */
	public enum InZone
	{
		Outside,
		Inside,
		NotInDistance
	}

	@Override
	public void fromJSONObject(JSONObject jsonobject) throws JSONException
	{
		super.fromJSONObject(jsonobject);
		// The "zone_id" key sets mID; when that key is absent, mID keeps whatever value it already
		// had.
		mID = jsonobject.has("zone_id") ? jsonobject.optInt("zone_id") : mID;
		mPersonalID = jsonobject.has("ref") ? jsonobject.optString("ref") : null;
		mTitle = jsonobject.has("title") ? jsonobject.optString("title") : null;
		mPosition = jsonobject.has("position") ? jsonobject.optInt("position") : 0;
		mTotal = jsonobject.has("total") ? jsonobject.optInt("total") : 0;
		mRequests = jsonobject.has("rc") ? jsonobject.optInt("rc") : 0;
		mBids = jsonobject.has("bids") ? jsonobject.optInt("bids") : 0;
		mEligible = jsonobject.has("eligible") ? jsonobject.optString("eligible").equals("1") || jsonobject.optString("eligible").compareToIgnoreCase("true") == 0 : false;
		mLatitude = jsonobject.has("lat") ? jsonobject.optDouble("lat") : 0.0;
		mLongitude = jsonobject.has("lng") ? jsonobject.optDouble("lng") : 0.0;
		
		// Stats are replaced only when the key is present, so an update without "stats" keeps the
		// previous object.
		if(jsonobject.has("stats"))
		{
			mStats = new ZoneStats();
			mStats.fromJSONObject(jsonobject.getJSONObject("stats"));
		}
		JSONArray driversJson = jsonobject.has("drivers") ? jsonobject.getJSONArray("drivers") : null; 
		if(driversJson != null)
		{
			mDrivers = new DriverInfo[driversJson.length()];
			for (int i = 0; i < driversJson.length(); i++) 
			{
				DriverInfo di = new DriverInfo();
				di.fromJSONObject(driversJson.getJSONObject(i));
				mDrivers[i] = di;
			}
		}
		JSONArray boundsJson = jsonobject.has("bounds") ? jsonobject.getJSONArray("bounds") : null; 
		// Bounds are emptied before reading, so a parse without "bounds" leaves the zone with no
		// polygon and getBounds returns null.
		mBounds.clear();
		if(boundsJson != null)
		{
			for (int i = 0; i < boundsJson.length(); i++) 
			{
				GPSPoint point = new GPSPoint();
				point.fromJSONObject(boundsJson.getJSONObject(i));
				mBounds.add(point);
			}
		}	
		
		mActivationTime = jsonobject.has("at") ? jsonobject.optLong("at") : 0;
		mAutoPOBDistanceFrom = jsonobject.has("autopob_distance_from") ? jsonobject.optInt("autopob_distance_from") : 0;
		mAutoPOBDistanceTo = jsonobject.has("autopob_distance_to") ? jsonobject.optInt("autopob_distance_to") : 0;
		// The speed threshold is read from the "autopob_distance_speed" key.
		mAutoPOBSpeed =  jsonobject.has("autopob_distance_speed") ? jsonobject.optInt("autopob_distance_speed") : 0;
		mGroup = jsonobject.has("group") ? jsonobject.optString("group") : null;
		// The colour is sent without a leading hash, so "FF0000" becomes "#FF0000" and parses to
		// opaque red. A missing or empty value gives 0, and a value Color.parseColor cannot read
		// throws IllegalArgumentException.
		mGroupColour = jsonobject.has("group_colour") && jsonobject.optString("group_colour").length() > 0  ? Color.parseColor("#" + jsonobject.optString("group_colour")) : 0;
		mDeleted = jsonobject.has("deleted") ? jsonobject.optString("deleted").equals("1") || jsonobject.optString("deleted").compareToIgnoreCase("true") == 0 : false;
		mPassengerFavorite = jsonobject.has("passenger") ? jsonobject.optString("passenger").equals("1") || jsonobject.optString("passenger").compareToIgnoreCase("true") == 0 : false;
	}

	@Override
	protected void clearObject() 
	{
		super.clearObject();
		mPersonalID = null;
		mTitle = null;
		mPosition = 0;
		mTotal = 0;
		mRequests = 0;
		mStats = null;
		mDrivers = null;
		mBounds = new ArrayList<GPSPoint>();
		mEligible = false;
		mLatitude = 0.0;
		mLongitude = 0.0;
		mActivationTime = 0;
		mAutoPOBDistanceFrom = 0;
		mAutoPOBDistanceTo = 0;
		mGroup = null;
		mGroupColour = 0;
		mDeleted = false;
		mPassengerFavorite = false;
	}

	public String getPersonalID() 
	{
		return mPersonalID;
	}

	public String getTitle()
	{
		// Null or empty titles show as "N/A" here, whereas toString gives "" for null and returns
		// an empty title unchanged.
		if(mTitle == null || mTitle.length() == 0)
			return "N/A";
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public int getPosition()
	{
		return mPosition;
	}

	public int getTotal()
	{
		return mTotal;
	}

	public int getRequests() 
	{
		return mRequests;
	}

	public ZoneStats getStats() 
	{
		return mStats;
	}

	public DriverInfo[] getDrivers() 
	{
		return mDrivers;
	}

	/**
	 * Copies the list into a new array on each call, so changing the returned array does not
	 * change the zone; an empty list returns null rather than an empty array.
	 */
	public GPSPoint[] getBounds() 
	{
		if(mBounds.size() > 0)
		{
			GPSPoint[] points = new GPSPoint[mBounds.size()];
			mBounds.toArray(points);
			return points;
		}
		return null;
	}	

	public void addBound(double lat, double lng)
	{
		mBounds.add(new GPSPoint(lat, lng));
	}	

	public boolean getEligible()
	{
		return mEligible;
	}

	public void setEligible(boolean eligible)
	{
		mEligible = eligible;
	}

	public double getLatitude() 
	{
		return mLatitude;
	}


	public double getLongitude() 
	{
		return mLongitude;
	}

	@Override
	public String toString()
	{
		return mTitle != null ? mTitle : "";
	}

	/**
	 * Example: with an accuracy of 20 and a distance of 35 the result is Inside, and with a
	 * distance of 10 it is NotInDistance. A point not inside is Outside whatever its accuracy.
	 */
	public InZone inZone(Location location )
	{	
		GPSPoint[] gpsPoints = getBounds();
		boolean inside = Geometry.inside(gpsPoints, location);
		if(inside)
		{
			double distance = Geometry.distance(gpsPoints, location);
			if(distance > location.getAccuracy())
				return InZone.Inside;
		}
		return inside ? InZone.NotInDistance : InZone.Outside;
	}


	public long getActivationTime() {
		return mActivationTime;
	}


	public void setActivationTime(long mActivationTime) {
		this.mActivationTime = mActivationTime;
	}


	public int getBids() {
		return mBids;
	}


	public void setBids(int mBids) {
		this.mBids = mBids;
	}

	public int getAutoPOBDistanceFrom() {
		return mAutoPOBDistanceFrom;
	}

	public int getAutoPOBDistanceTo() {
		return mAutoPOBDistanceTo;
	}

	public int getAutoPOBSpeed() {
		return mAutoPOBSpeed;
	}

	public void setAutoPOBDistanceFrom(int mAutoPOBDistanceFrom) {
		this.mAutoPOBDistanceFrom = mAutoPOBDistanceFrom;
	}

	public void setAutoPOBDistanceTo(int mAutoPOBDistanceTo) {
		this.mAutoPOBDistanceTo = mAutoPOBDistanceTo;
	}

	public void setAutoPOBSpeed(int mAutoPOBSpeed) {
		this.mAutoPOBSpeed = mAutoPOBSpeed;
	}

	public boolean getHighlightToDriver() {
		return mHighlightToDriver;
	}

	public void setHighlightToDriver(boolean mHiglightToDriver) {
		this.mHighlightToDriver = mHiglightToDriver;
	}

	public String getGroup() {
		return mGroup;
	}

	public void setGroup(String mGroup) {
		this.mGroup = mGroup;
	}

	public int getGroupColour() {
		return mGroupColour;
	}

	public void setGroupColour(int mGroupColour) {
		this.mGroupColour = mGroupColour;
	}

	public boolean getDeleted() {
		return mDeleted;
	}	
	
	public boolean isPassengerFavorite() {
		return mPassengerFavorite;
	}

}
