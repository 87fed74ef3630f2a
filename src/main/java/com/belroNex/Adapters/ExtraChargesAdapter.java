/*
 * Lists extra charges with their current value for the selected segment. It lets the user step
 * values up or down and tap an editable charge's value box. Listeners are built with this adapter
 * and the row's value text view, and the charge rides in view tags, so a recycled row acts on the
 * charge it now shows. setEditing blocks all of these clicks, setSegment picks which segment is
 * read and changed, and the change callback runs after each successful step.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Views.belroNexBaseView;
import com.belroNex.Widgets.WeakOnClickListener;

public class ExtraChargesAdapter extends ArrayAdapter<ExtraCharge> {

	/**
	 * Receives the charge when an editable value box is tapped.
	 */
	private ObjectRunnable<ExtraCharge> mItemClickListener;
	private boolean mEditing;
	private final Runnable mChangeCallback;
	/**
	 * Segment index passed to every value read and step; the listeners read it when the click
	 * happens.
	 */
	private int mSegment;
	
	public ExtraChargesAdapter(Context context, int textViewResourceId, Runnable changeCallback) {
		super(context, textViewResourceId);
		mChangeCallback = changeCallback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExtraCharge ec;
		TextView value;
		TextView label;
		ImageButton btn;
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.extras_row, null);
			// Set font
			belroNexBaseView.setFontRecursive(row,
					belroNexDriverPreference.getInstance(getContext()).getFont());
		}

		ec = this.getItem(position);

		if (ec != null) {
			value = (TextView) row.findViewById(R.id.extras_row_value);
			// Tagging the value view with the charge lets the value-box listener find the current
			// charge after the row is recycled.
			value.setTag(ec);
			label = (TextView) row.findViewById(R.id.extras_row_name);
			// Only editable charges get a tappable value box. For other charges the listener is
			// cleared, because a recycled row may still carry one from an editable charge.
			if (ec.getExtra().getEditable()) {
				ViewGroup vg = (ViewGroup) row.findViewById(R.id.extras_row_value_box);
				if (vg != null) {
					vg.setOnClickListener(new WeakOnClickListener<ExtraChargesAdapter>(this, value) {
						@Override
						public void onClick(View v) {
							// While editing is set, taps do nothing.
							if (View().mEditing) {
								return;
							}
							TextView tv = (TextView) getData();
							ExtraCharge ec = (ExtraCharge) tv.getTag();
							View().onItemClick(ec);
							if (tv != null) {
								// The value is redrawn after the item listener returns, so a
								// change it made in the same call is shown.
								tv.setText(String.format("%1$.2f", ec.getCurrentValue(mSegment)));
							}
						}
					});
				}
			} else {
				ViewGroup vg = (ViewGroup) row.findViewById(R.id.extras_row_value_box);
				if (vg != null) {
					vg.setOnClickListener(null);
				}
			}
			if (value != null) {
				// Two decimal places in the default locale, for example 2.5 becomes "2.50".
				value.setText(ec != null ? String.format("%1$.2f", ec.getCurrentValue(mSegment)) : "");
			}
			if (label != null) {
				label.setText("");
				if (ec.getExtra() != null) {
					if (label != null) {
						label.setText(ec.getExtra().getName());
					}
				}
			}
			btn = (ImageButton) row.findViewById(R.id.extras_row_increment);
			if (btn != null) {
				btn.setTag(ec);
				btn.setOnClickListener(new WeakOnClickListener<ExtraChargesAdapter>(this, value) {
					@Override
					public void onClick(View v) {
						if (View().mEditing) {
							return;
						}
						ExtraCharge ec = (ExtraCharge) v.getTag();
						// A step happens only when the charge allows it for the current segment;
						// the value is then redrawn and the change is reported.
						if (ec != null && ec.canIncrement(mSegment)) {
							ec.increment(mSegment, true);
							TextView tv = (TextView) getData();
							if (tv != null) {
								tv.setText(String.format("%1$.2f", ec.getCurrentValue(mSegment)));
							}
							if (mChangeCallback != null) {
								mChangeCallback.run();
							}
						}
					}
				});
			}
			// The decrement button mirrors increment: it checks canDecrement, then calls
			// increment(mSegment, false).
			btn = (ImageButton) row.findViewById(R.id.extras_row_decrement);
			if (btn != null) {
				btn.setTag(ec);
				btn.setOnClickListener(new WeakOnClickListener<ExtraChargesAdapter>(this, value) {
					@Override
					public void onClick(View v) {
						if (View().mEditing) {
							return;
						}
						ExtraCharge ec = (ExtraCharge) v.getTag();
						if (ec != null && ec.canDecrement(mSegment)) {
							ec.increment(mSegment, false);
							TextView tv = (TextView) getData();
							if (tv != null) {
								tv.setText(String.format("%1$.2f", ec.getCurrentValue(mSegment)));
							}
							if (mChangeCallback != null) {
								mChangeCallback.run();
							}
						}
					}
				});
			}
		}
		return row;
	}

	private void onItemClick(ExtraCharge ec) {
		if (mItemClickListener != null) {
			mItemClickListener.run(ec);
		}
	}

	public void setItemClickListener(ObjectRunnable<ExtraCharge> itemClickListener) {
		this.mItemClickListener = itemClickListener;
	}
	
	public void setEditing(boolean editing) {
		mEditing = editing;
	}

	/**
	 * Setting the segment does not redraw any rows. Shown values change when rows are next bound
	 * or a button is pressed.
	 */
	public void setSegment(int segment) {
		mSegment = segment;
	}
	
}
