package com.belroNex.Views;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.API.Entities.Booking;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Widgets.WeakOnClickListener;

import java.lang.ref.WeakReference;

/**
 * Warns the driver of an active booking that a pushed offer will be assigned automatically. The
 * OK button shows a countdown and the view goes back by itself when it runs out.
 */
public class OfferAutoAssignWarningView extends belroNexBaseView {

    private static final long COUNT_DOWN_TIME = 10000;

    private WarningCountDownTimer mTimer;

    private Button mOKButton;
    private TextView mWarningText;

    public OfferAutoAssignWarningView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.offer_auto_assign_warning);

        mWarningText = (TextView) findView(R.id.offer_auto_assign_warning_text);

        mOKButton = (Button) findView(R.id.offer_auto_assign_warning_ok_button);
        mOKButton.setOnClickListener(new WeakOnClickListener<OfferAutoAssignWarningView>(this) {
            @Override
            public void onClick(View v) {
                View().onBackPressed();
            }
        });
    }

    /**
     * Shows the warning for the given booking and starts the countdown again from the full time.
     */
    public void startCountDownAction(Booking booking) {
        mWarningText.setText(String.format(getContext().getString(R.string.offer_auto_assign_warning_text), booking != null ? booking.getNumber() : ""));

        stopCountDown();
        mTimer = new WarningCountDownTimer(this, COUNT_DOWN_TIME, 1000);
        mTimer.start();
    }

    private void stopCountDown() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.clear();
            mTimer = null;
        }
    }

    /**
     * Shown as a popup over the active booking (priority 2), so it must rank above it, as the
     * other notices shown over a booking do.
     */
    @Override
    public int getPrioriy() {
        return 3;
    }

    @Override
    public void back() {
        stopCountDown();
        super.back();
    }

    @Override
    public void stop() {
        stopCountDown();
        super.stop();
    }

    @Override
    public void onDestroy() {
        if (mOKButton != null) {
            mOKButton.setOnClickListener(null);
        }
        mOKButton = null;

        stopCountDown();
        super.onDestroy();
    }

    /**
     * Shows the remaining time on the OK button and goes back when it runs out. It holds the view
     * weakly, so a running countdown does not keep the view alive.
     */
    static class WarningCountDownTimer extends CountDownTimer {
        WeakReference<OfferAutoAssignWarningView> mView;

        public WarningCountDownTimer(OfferAutoAssignWarningView view, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mView = new WeakReference<OfferAutoAssignWarningView>(view);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (mView == null || mView.get() == null) { return; }
            if (mView.get().Service() != null && mView.get().mOKButton != null) {
                mView.get().mOKButton.setText(String.format(mView.get().Service().getString(R.string.offer_auto_assign_warning_ok_timer_button), (int) ((millisUntilFinished / 60000) % 60), (int) (millisUntilFinished / 1000) % 60));
            }
        }

        @Override
        public void onFinish() {
            if (mView != null && mView.get() != null && mView.get().Service() != null) {
                mView.get().onBackPressed();
            }
        }

        public void clear() {
            if (mView != null) {
                mView.clear();
            }
            mView = null;
        }
    }
}
