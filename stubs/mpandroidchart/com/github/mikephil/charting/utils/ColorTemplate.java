// Stand-in for MPAndroidChart's colour helper (com.github.mikephil.charting, not served here), as EarningsView calls it.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

	/**
	 * The opaque colour of a "#rrggbb" string.
	 */
	public static int rgb(String hex) {
		int color = (int) Long.parseLong(hex.replace("#", ""), 16);
		return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
	}
}
