// Stand-in for android-wheel's array adapter (kankan.wheel.widget.adapters, not served here), written from
// DestinationZonesAdapter, PickerView, MessageResponseView and the Destination views.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows each item of an array as one line of text, the item's toString, in a TextView that
 * configureTextView styles.
 */
public class ArrayWheelAdapter<T> {

	private static final int TEXT_SIZE_SP = 24;

	private final Context mContext;
	private final T[] mItems;

	public ArrayWheelAdapter(Context context, T[] items) {
		mContext = context;
		mItems = items;
	}

	public T[] getItems() {
		return mItems;
	}

	public int getItemsCount() {
		return mItems == null ? 0 : mItems.length;
	}

	/**
	 * The view of the item at index: a new TextView with the item's text, styled by
	 * configureTextView.
	 */
	public TextView getItem(int index) {
		TextView view = new TextView(mContext);
		T item = mItems[index];
		view.setText(item == null ? "" : item.toString());
		configureTextView(index, view);
		return view;
	}

	/**
	 * Centred single line of large text; subclasses add to it for particular items.
	 */
	protected void configureTextView(int index, TextView view) {
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		view.setSingleLine(true);
	}
}
