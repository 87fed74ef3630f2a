/*
 * Runs a floating overlay window, built on the StandOut window library, that shows the live meter
 * and tariff text over other apps. createAndAttachView inflates the themed layout and keeps the
 * two text views. onReceiveData then pushes new strings into them. The window's position is read
 * from driver preferences when it is laid out and written back on every move, so it reopens where
 * it was left. A tap that does not turn into a drag brings the app's activity to the front. The
 * class is abstract, so a concrete subclass is what gets launched.
 */
package com.belroNex.Views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belroNex.Driver.belroNexApplication;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ThemeManager;
import com.belroNex.Widgets.AutoFitTextView;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

@SuppressLint("NewApi")
public abstract class ActiveBookingFloatingMeterView extends StandOutWindow {

    private AutoFitTextView mMeterTextView;
    private TextView mTariffTextView;

    private float mDownX;
    private float mDownY;
    private boolean mIsDragging;

    private int mHeight;
    private int mWidth;

    @Override
    public String getAppName() {
        return getApplicationContext().getString(R.string.app_name) + getApplicationContext().getString(R.string.app_name_meter);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_notification;
    }

    @Override
    public int getThemeStyle() {
        return ThemeManager.getInstance().getTheme(getApplicationContext());
    }

    @SuppressWarnings("unused")
    @Override
    public void createAndAttachView(int id, FrameLayout frame) {

        // The theme is set on both the service and the frame's context, so the inflated layout
        // resolves its theme attributes against the same theme the activity uses.
        int theme = ThemeManager.getInstance().getTheme(getApplicationContext());
        this.setTheme(theme);
        frame.getContext().setTheme(theme);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.active_booking_meter_floating, frame, true);

        // Applies the driver's chosen font to every view in the inflated tree.
        belroNexBaseView.setFontRecursive(view, belroNexDriverPreference.getInstance(getApplicationContext()).getFont());

        mMeterTextView = (AutoFitTextView) view.findViewById(R.id.active_booking_meter_floating_meter);
        mTariffTextView = (TextView) view.findViewById(R.id.active_booking_meter_floating_tariff);
    }

    @SuppressWarnings("unused")
    @Override
    public StandOutWindow.StandOutLayoutParams getParams(int id, Window window) {

        // Restores the last saved position, as recorded by onMove.
        int x = belroNexDriverPreference.getInstance(getApplicationContext()).getPosX();
        int y = belroNexDriverPreference.getInstance(getApplicationContext()).getPosY();

        return new StandOutWindow.StandOutLayoutParams(id, -2, -2, x, y);
    }

    @SuppressWarnings("unused")
    @Override
    public int getFlags(int id) {
        return StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
    }

    @SuppressWarnings("unused")
    @Override
    public void onMove(int id, Window window, View view, MotionEvent event) {
        // Saves the position on every move event, before the library handles the move, so the
        // latest coordinates survive the window being closed.
        StandOutWindow.StandOutLayoutParams params = window.getLayoutParams();
        belroNexDriverPreference.getInstance(getApplicationContext()).setPosX(params.x);
        belroNexDriverPreference.getInstance(getApplicationContext()).setPosY(params.y);

        super.onMove(id, window, view, event);
    }

    @Override
    public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
        // Events reporting an x or y of exactly 0 are consumed without changing the drag state.
        if (event.getX() == 0 || event.getY() == 0)
            return true;

        // Raw screen coordinates are used because the window itself moves during a drag, which
        // would shift view-relative coordinates.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsDragging = false;
            mDownX = event.getRawX();
            mDownY = event.getRawY();

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Travel on either axis counts. Moving more than 10 px from the down point turns the
            // gesture into a drag.
            if (Math.abs(event.getRawX() - mDownX) > 10 || Math.abs(event.getRawY() - mDownY) > 10) {
                mIsDragging = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only a gesture that never moved more than 10 px counts as a tap. It launches the
            // activity class the application reports, in a new task, since a service context has
            // no task of its own.
            if (!mIsDragging) {
                Class<?> activity = ((belroNexApplication) getApplication()).getActivityClass();
                Intent i = new Intent(getApplicationContext(), activity);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                window.getContext().startActivity(i);
            }

        }
        return true;
    }

    @Override
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        // Request code 100 carries the meter and tariff strings. The null checks skip the update
        // if the views have not been created yet.
        if (requestCode == 100) {
            String meterText = data.getString("calculator_meter");
            String tariffText = data.getString("calculator_tariff");
            if (mMeterTextView != null) {
                mMeterTextView.setText(meterText);
            }
            if (mTariffTextView != null) {
                mTariffTextView.setText(tariffText);
            }
        }
    }

}
