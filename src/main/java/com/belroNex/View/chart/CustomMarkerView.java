package com.belroNex.View.chart;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.EarningItem;
import com.belroNex.API.Entities.EarningItemValue;
import com.belroNex.DriverMC.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Marker over the selected earnings bar: the item's label, then the amount and job count of the
 * part the bar shows, accepted or rejected.
 */
public class CustomMarkerView extends MarkerView {

	private final TextView mText;

	public CustomMarkerView(Context context) {
		super(context);
		mText = new TextView(context);
		mText.setTextColor(Color.WHITE);
		mText.setBackgroundColor(Color.argb(200, 0, 0, 0));
		mText.setGravity(Gravity.CENTER);
		int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
		mText.setPadding(padding, padding, padding, padding);
		addView(mText);
	}

	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		if (!(e.getData() instanceof BarItem) || ((BarItem) e.getData()).Item == null) {
			mText.setText("");
			return;
		}

		BarItem barItem = (BarItem) e.getData();
		EarningItem item = barItem.Item;
		EarningItemValue value = barItem.Accepted ? item.getAccepted() : item.getRejected();
		double amount = value == null ? 0 : value.getValue();
		int jobs = value == null ? 0 : value.getJobs();

		String text = String.format(getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrencySymbol(), amount)
				+ "\n" + String.format(getContext().getString(R.string.earnings_jobs), jobs);
		if (item.getLabel() != null)
			text = item.getLabel() + "\n" + text;
		mText.setText(text);
	}
}
