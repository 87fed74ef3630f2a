// Stand-in for MPAndroidChart's percent formatter (com.github.mikephil.charting, not served here), as EarningsView gives it to its pie data.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

/**
 * A value with one decimal and a percent sign, e.g. 12.5 %.
 */
public class PercentFormatter extends ValueFormatter {

	public PercentFormatter() {
	}

	@Override
	public String getFormattedValue(float value) {
		return String.format(Locale.US, "%.1f %%", value);
	}
}
