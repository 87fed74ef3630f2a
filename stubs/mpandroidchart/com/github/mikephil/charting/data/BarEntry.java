// Stand-in for MPAndroidChart's bar entry (com.github.mikephil.charting, not served here), as EarningsView builds it.
package com.github.mikephil.charting.data;

/**
 * One bar: its x position, its height and the data it stands for.
 */
public class BarEntry extends Entry {

	public BarEntry(float x, float y, Object data) {
		super(x, y, data);
	}
}
