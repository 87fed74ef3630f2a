// Stand-in for MPAndroidChart's value formatter (com.github.mikephil.charting, not served here): text for an axis or data value.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

	public abstract String getFormattedValue(float value);
}
