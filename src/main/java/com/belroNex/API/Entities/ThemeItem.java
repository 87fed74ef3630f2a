/*
 * Holds three packed ARGB colours for one button state, parsed from colour strings; Theme uses top
 * and bottom as a gradient and font for the stroke and text.
 */
package com.belroNex.API.Entities;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeItem extends Entity
{
	private int mTop;
	private int mBottom;
	private int mFont;
	
	@Override
	public void fromJSONObject(final JSONObject object) throws JSONException
	{
		super.fromJSONObject(object);
		if (object.keys() != null)
		{
			// A missing key gives 0, which is fully transparent; an unrecognised string makes
			// Color.parseColor throw IllegalArgumentException.
			mTop = object.has("top") ? Color.parseColor(object.optString("top")) : 0;
			mBottom = object.has("bottom") ? Color.parseColor(object.optString("bottom")) : 0;
			mFont = object.has("font") ? Color.parseColor(object.optString("font")) : 0;
		}
	}

	@Override
	protected void clearObject()
	{
		super.clearObject();
	}

	public int getTop()
	{
		return mTop;
	}
	
	public int getBottom()
	{
		return mBottom;
	}
	
	public int getFont()
	{
		return mFont;
	}
}
