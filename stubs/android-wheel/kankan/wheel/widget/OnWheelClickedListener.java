// Stand-in for android-wheel's click listener (kankan.wheel.widget, not served here), as the Destination views implement it.
package kankan.wheel.widget;

/**
 * Told which item of a wheel was clicked.
 */
public interface OnWheelClickedListener {

	void onItemClicked(WheelView wheel, int itemIndex);
}
