// Stand-in for StandOut's window frame (wei.mark.standout.ui, not served here): the overlay a StandOutWindow fills and moves.
package wei.mark.standout.ui;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

/**
 * The frame added to the WindowManager. It holds the view the service builds in
 * createAndAttachView, passes every touch to the service's onTouchBody and, with
 * FLAG_BODY_MOVE_ENABLE, moves itself with the finger and reports each move through onMove.
 */
public class Window extends FrameLayout {

	private final StandOutWindow mService;
	private final int mId;
	private final int mFlags;

	private float mDownRawX;
	private float mDownRawY;
	private int mDownX;
	private int mDownY;

	public Window(StandOutWindow service, int id) {
		super(service);
		mService = service;
		mId = id;
		mFlags = service.getFlags(id);
	}

	@Override
	public StandOutWindow.StandOutLayoutParams getLayoutParams() {
		return (StandOutWindow.StandOutLayoutParams) super.getLayoutParams();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = mService.onTouchBody(mId, this, this, event);
		if ((mFlags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0) {
			move(event);
			handled = true;
		}
		return handled || super.dispatchTouchEvent(event);
	}

	private void move(MotionEvent event) {
		StandOutWindow.StandOutLayoutParams params = getLayoutParams();
		if (params == null)
			return;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownRawX = event.getRawX();
			mDownRawY = event.getRawY();
			mDownX = params.x;
			mDownY = params.y;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			params.x = mDownX + (int) (event.getRawX() - mDownRawX);
			params.y = mDownY + (int) (event.getRawY() - mDownRawY);

			if ((mFlags & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) != 0) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				params.x = Math.max(0, Math.min(params.x, metrics.widthPixels - getWidth()));
				params.y = Math.max(0, Math.min(params.y, metrics.heightPixels - getHeight()));
			}

			WindowManager windowManager = (WindowManager) getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
			windowManager.updateViewLayout(this, params);
			mService.onMove(mId, this, this, event);
		}
	}
}
