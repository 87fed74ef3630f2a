// Stand-in for MPAndroidChart's pie entry (com.github.mikephil.charting, not served here), as EarningsView builds it.
package com.github.mikephil.charting.data;

/**
 * One slice; value is its share of the pie's total.
 */
public class PieEntry extends Entry {

	public PieEntry(float value) {
		super(0f, value, null);
	}
}
