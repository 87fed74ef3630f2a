package com.belroNex.Util;

/**
 * Told by ThemeManager each time the font size is changed, with the pixels to add.
 */
public interface IFontRunnable {
	public void fontChanged(int addFontSize);
}
