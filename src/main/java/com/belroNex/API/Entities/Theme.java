/*
 * Builds Android button styling from two colour sets, one for the normal state and one for the
 * pressed state, each loaded into a ThemeItem from the "default" and "pressed" JSON objects.
 * getDrawable and getTextColor turn those colours into state-dependent drawables and text colours.
 * Both methods dereference both items, so each key must have been present in the loaded JSON.
 */
package com.belroNex.API.Entities;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import org.json.JSONException;
import org.json.JSONObject;

public class Theme extends Entity
{
	private ThemeItem mDefault;
	private ThemeItem mPressed;
	
	@Override
	public void fromJSONObject(final JSONObject object) throws JSONException
	{
		super.fromJSONObject(object);
		if (object.keys() != null)
		{
			if(object.has("default"))
			{
				mDefault = new ThemeItem();
				mDefault.fromJSONObject(object.getJSONObject("default"));
			}
			if(object.has("pressed"))
			{
				mPressed = new ThemeItem();
				mPressed.fromJSONObject(object.getJSONObject("pressed"));
			}
		}
	}

	@Override
	protected void clearObject()
	{
		super.clearObject();
		mDefault = null;
		mPressed = null;
	}

	public Drawable getDrawable()
	{
		StateListDrawable res = new StateListDrawable();
			
		GradientDrawable grad = new GradientDrawable(
		        GradientDrawable.Orientation.TOP_BOTTOM,
		        new int[] {mPressed.getTop(), mPressed.getBottom()});
		grad.setCornerRadius(5f);
		grad.setStroke(2, mPressed.getFont());
		// The pressed state is added before state_enabled because StateListDrawable uses the first
		// matching entry, and a pressed button is normally also enabled.
		res.addState(new int[]{android.R.attr.state_pressed}, grad);
	
		grad = new GradientDrawable(
		        GradientDrawable.Orientation.TOP_BOTTOM,
		        new int[] {mDefault.getTop(), mDefault.getBottom()});
		grad.setCornerRadius(5f);
		grad.setStroke(2, mDefault.getFont());
		res.addState(new int[]{android.R.attr.state_enabled}, grad);
		
		return(res);
    }

	public ColorStateList getTextColor()
	{
		// Uses the same order as getDrawable, so the pressed colour takes precedence over the
		// enabled one.
		ColorStateList stateList = new ColorStateList(
				new int[][] {
					new int[]{android.R.attr.state_pressed},
					new int[]{android.R.attr.state_enabled}
				},
				new int[] {
						mPressed.getFont(),
						mDefault.getFont()
				}
			);
		
		return(stateList);
	}
}
