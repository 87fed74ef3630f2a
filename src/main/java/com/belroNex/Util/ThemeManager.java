/*
 * Stores the day/night theme and the font size in the driver preferences and notifies font
 * listeners. changeToTheme saves the choice, sets mRestart and finishes the activity. The stored
 * theme is applied through setTheme, where DAY maps to the day style and any other value to the
 * night style. clear drops the listeners and the singleton.
 */
package com.belroNex.Util;

import android.app.Activity;
import android.content.Context;

import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;

import java.util.LinkedList;
import java.util.List;

public class ThemeManager 
{
	private static ThemeManager mInstance;
	public static ThemeManager getInstance()
	{
		if (mInstance == null)
			mInstance = new ThemeManager();
		
		return mInstance;
	}
	
	public static final int NIGHT = 0;
	public static final int DAY = 1;
	/**
	 * Set only by changeToTheme and never reset in this class, so it stays true for the life of
	 * this instance.
	 */
	public boolean mRestart = false;
	private List<IFontRunnable> mListeners = new LinkedList<IFontRunnable>();

	public boolean isRestarting()
	{
		return mRestart;
	}
	
	public void changeToTheme(Activity activity, int theme)
	{
		mRestart = true;
		belroNexDriverPreference.getInstance(activity).setTheme(theme);
		activity.finish();
	}
    
	public int getTheme(Context context)
	{
		if (belroNexDriverPreference.getInstance(context).getTheme() != DAY)
			return R.style.belroNexThemeNight;
		
		return R.style.belroNexThemeDay;		 
	}
	
	public void setTheme(Activity activity)
	{
		activity.setTheme(getTheme(activity));
	}
	
	public void setFont(Context context, int size)
	{
		// size is a delta: a stored 14 with size -2 stores 12, and listeners receive -2, not the
		// new size.
		belroNexDriverPreference.getInstance(context).setFont(belroNexDriverPreference.getInstance(context).getFont() + size);
		if (mListeners != null)
			for (IFontRunnable l : mListeners)
				if (l != null)
					l.fontChanged(size);
	}
	
	public void addFontListener(IFontRunnable l)
	{
		if (mListeners != null)
			mListeners.add(l);
	}
	public void removeFontListner(IFontRunnable l)
	{
		if (mListeners != null)
			mListeners.remove(l);
	}
	
	/**
	 * After clear, getInstance builds a fresh manager with an empty listener list.
	 */
	public static void clear()
	{
		if (mInstance != null)
			mInstance.clearInternal();

		mInstance = null;
	}
	
	private void clearInternal()
	{
		if (mListeners != null)
			mListeners.clear();

		mListeners = null;
	}
}
