// Stand-in for StandOut's floating-window service (wei.mark.standout, not served here), written from
// ActiveBookingFloatingMeterView and the show/hide/sendData calls of belroNexService and ActiveBookingNotificationMeterView.
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.ui.Window;

/**
 * A Service that shows windows over other apps. show, hide and sendData start the subclass with
 * an intent; the service then adds a Window holding the view built by createAndAttachView to the
 * WindowManager with the subclass's layout params, removes it again, or hands the data to
 * onReceiveData.
 */
public abstract class StandOutWindow extends Service {

	public static final int DEFAULT_ID = 0;

	private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
	private static final String ACTION_HIDE = "wei.mark.standout.HIDE";
	private static final String ACTION_SEND_DATA = "wei.mark.standout.SEND_DATA";

	private static final String EXTRA_ID = "id";
	private static final String EXTRA_REQUEST_CODE = "requestCode";
	private static final String EXTRA_DATA = "data";
	private static final String EXTRA_FROM_CLASS = "fromCls";
	private static final String EXTRA_FROM_ID = "fromId";

	private final SparseArray<Window> mWindows = new SparseArray<Window>();

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id));
	}

	public static void hide(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_HIDE).putExtra(EXTRA_ID, id));
	}

	public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode,
			Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		context.startService(new Intent(context, toCls).setAction(ACTION_SEND_DATA)
				.putExtra(EXTRA_ID, toId)
				.putExtra(EXTRA_REQUEST_CODE, requestCode)
				.putExtra(EXTRA_DATA, data)
				.putExtra(EXTRA_FROM_CLASS, fromCls)
				.putExtra(EXTRA_FROM_ID, fromId));
	}

	public abstract String getAppName();

	public abstract int getAppIcon();

	/** The theme of the windows' context; 0 keeps the service's own. */
	public int getThemeStyle() {
		return 0;
	}

	/** Builds the window's content into frame. */
	public abstract void createAndAttachView(int id, FrameLayout frame);

	/** Size, position and window type of the window with this id. */
	public abstract StandOutLayoutParams getParams(int id, Window window);

	/** StandOutFlags bits for the window with this id. */
	public int getFlags(int id) {
		return 0;
	}

	/** Called after the window was dragged to its new params.x/params.y. */
	public void onMove(int id, Window window, View view, MotionEvent event) {
	}

	/** Every touch on the window; true when the subclass handled it. */
	public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
		return false;
	}

	/** Data sent to the window with this id through sendData. */
	public abstract void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int id = intent.getIntExtra(EXTRA_ID, DEFAULT_ID);
			String action = intent.getAction();
			if (ACTION_SHOW.equals(action)) {
				showWindow(id);
			} else if (ACTION_HIDE.equals(action)) {
				hideWindow(id);
			} else if (ACTION_SEND_DATA.equals(action)) {
				onReceiveData(id, intent.getIntExtra(EXTRA_REQUEST_CODE, 0), intent.getBundleExtra(EXTRA_DATA),
						(Class<? extends StandOutWindow>) intent.getSerializableExtra(EXTRA_FROM_CLASS),
						intent.getIntExtra(EXTRA_FROM_ID, DEFAULT_ID));
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		while (mWindows.size() > 0) {
			hideWindow(mWindows.keyAt(0));
		}
		super.onDestroy();
	}

	private void showWindow(int id) {
		if (mWindows.get(id) != null)
			return;

		if (getThemeStyle() != 0)
			setTheme(getThemeStyle());

		Window window = new Window(this, id);
		createAndAttachView(id, window);
		StandOutLayoutParams params = getParams(id, window);
		params.setTitle(getAppName());
		((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, params);
		mWindows.put(id, window);
	}

	private void hideWindow(int id) {
		Window window = mWindows.get(id);
		if (window != null) {
			mWindows.remove(id);
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(window);
		}
		if (mWindows.size() == 0)
			stopSelf();
	}

	/**
	 * Overlay window params: a window that floats over other apps, never takes focus, and is
	 * placed by x and y from the top left corner of the screen.
	 */
	public static class StandOutLayoutParams extends WindowManager.LayoutParams {

		@SuppressWarnings("deprecation")
		public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
			super(w, h,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			gravity = Gravity.TOP | Gravity.LEFT;
			x = xpos;
			y = ypos;
		}
	}
}
