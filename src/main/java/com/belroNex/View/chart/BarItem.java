package com.belroNex.View.chart;

import com.belroNex.API.Entities.EarningItem;

/**
 * Data attached to one bar of the earnings chart: the item the bar belongs to, and whether the
 * bar shows its accepted (true) or its rejected (false) part.
 */
public class BarItem {

	public EarningItem Item;
	public boolean Accepted;

	public BarItem() {
	}
}
