// Stand-in for android-wheel's picker (kankan.wheel.widget, not served here), written from PickerView,
// MessageResponseView, DestionationRequestView and DestionationUpdateView.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * A vertical picker. It shows the current item in the middle with up to two items above and
 * below it; dragging up or down moves the current item one item per row height, and a double tap
 * on a row tells the double-clicking listeners which item it shows.
 */
public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;

	private ArrayWheelAdapter<?> mViewAdapter;
	private int mCurrentItem;
	private final List<OnWheelClickedListener> mDoubleClickingListeners = new ArrayList<OnWheelClickedListener>();

	private final GestureDetector mGestureDetector;
	private float mScrolled;
	private final Paint mCenterPaint = new Paint();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setWillNotDraw(false);
		mCenterPaint.setColor(Color.GRAY);
		mCenterPaint.setStrokeWidth(2f);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScrolled = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollBy(distanceY);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				int index = mCurrentItem - VISIBLE_ITEMS / 2 + (int) (e.getY() / rowHeight());
				if (index >= 0 && index < itemsCount()) {
					for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(mDoubleClickingListeners)) {
						listener.onItemClicked(WheelView.this, index);
					}
				}
				return true;
			}
		});
	}

	/**
	 * Shows the adapter's items; null shows nothing. The current item stays, moved inside the new
	 * item range.
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
		mViewAdapter = viewAdapter;
		mCurrentItem = Math.max(0, Math.min(mCurrentItem, itemsCount() - 1));
		buildRows();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Moves to the item at index, kept inside the item range. The move is shown at once, animated
	 * or not.
	 */
	public void setCurrentItem(int index, boolean animated) {
		mCurrentItem = Math.max(0, Math.min(index, itemsCount() - 1));
		buildRows();
	}

	/**
	 * Adds a listener for double taps on an item; null removes the listeners added before.
	 */
	public void addDoubleClickingListener(OnWheelClickedListener listener) {
		if (listener == null)
			mDoubleClickingListeners.clear();
		else
			mDoubleClickingListeners.add(listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Lines above and below the middle row mark the current item.
		float row = rowHeight();
		float top = row * (VISIBLE_ITEMS / 2);
		canvas.drawLine(0, top, getWidth(), top, mCenterPaint);
		canvas.drawLine(0, top + row, getWidth(), top + row, mCenterPaint);
	}

	private int itemsCount() {
		return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
	}

	private float rowHeight() {
		return Math.max(1f, getHeight() / (float) VISIBLE_ITEMS);
	}

	private void scrollBy(float distanceY) {
		mScrolled += distanceY;
		float row = rowHeight();
		int item = mCurrentItem;
		while (mScrolled >= row) {
			mScrolled -= row;
			item++;
		}
		while (mScrolled <= -row) {
			mScrolled += row;
			item--;
		}
		if (item != mCurrentItem)
			setCurrentItem(item, false);
	}

	/**
	 * One row per visible position. Positions before the first or after the last item hold an
	 * invisible copy of the nearest item, so every row has the same height.
	 */
	private void buildRows() {
		removeAllViews();
		int count = itemsCount();
		if (count > 0) {
			for (int i = mCurrentItem - VISIBLE_ITEMS / 2; i <= mCurrentItem + VISIBLE_ITEMS / 2; i++) {
				View row = mViewAdapter.getItem(Math.max(0, Math.min(i, count - 1)));
				if (i < 0 || i >= count)
					row.setVisibility(INVISIBLE);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
			}
		}
		invalidate();
	}
}
