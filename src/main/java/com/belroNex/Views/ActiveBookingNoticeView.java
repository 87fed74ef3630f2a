/*
 * Shows a notice message for an active booking, with a repeating beep and an optional countdown
 * that dismisses it automatically. setNotice starts a background sound thread and, only when the
 * driver is moving, a 10 second timer whose ticks relabel the OK button. Pressing OK, going back,
 * stopping or destroying the view stops both. The thread and the timer hold the view only weakly
 * and are cleared explicitly, so neither keeps the view alive nor keeps running after it is gone.
 */
package com.belroNex.Views;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Widgets.WeakOnClickListener;

import java.lang.ref.WeakReference;

public class ActiveBookingNoticeView extends belroNexBaseView {

    private BackCountDownTimer mBackTimer;
    private SoundThread mSoundThread;

    private Button mOKButton;
    private TextView mNoticeText;
    private long mBackTime;

    public ActiveBookingNoticeView(Context c, belroNexActivity service) {
        super(c, service);
    }

    @Override public void onInitialize() {

        setContentView(R.layout.active_booking_notice);

        mNoticeText = (TextView) findView(R.id.active_booking_notice_text);
        mNoticeText.setMovementMethod(LinkMovementMethod.getInstance());

        mOKButton = (Button) findView(R.id.active_booking_notice_ok_button);
        mOKButton.setOnClickListener(new WeakOnClickListener<ActiveBookingNoticeView>(this) {
            @Override public void onClick(View v) {
                View().onBackPressed();
            }
        });

    }

    /**
     * Each call restarts the beeping. The countdown length depends on movement: 10000 ms while
     * moving, and 0 otherwise, which means no countdown and a plain OK label.
     */
    public void setNotice(String notice) {
        startSound();
        if(Service().isMoving()) {
            mBackTime = 10000;
        } else {
            mBackTime = 0;
        }
        startBackTimer(mBackTime);
        mNoticeText.setText(Html.fromHtml(notice));
    }

    /**
     * Any running timer is cancelled before a new one is made, so two countdowns can never both
     * call onBackPressed.
     */
    private void startBackTimer(long time) {
        if (time > 0) {
            if (mBackTimer != null) {
                mBackTimer.cancel();
                mBackTimer.clear();
            }
            mBackTimer = new BackCountDownTimer(this, time, 1000);
            mBackTimer.start();
        } else {
            stoptBackTimer();
            mOKButton.setText(R.string.active_booking_notice_ok_button);
        }
    }

    /**
     * Clearing the weak reference as well as cancelling means that a tick already queued finds no
     * view and returns early.
     */
    private void stoptBackTimer() {
        if (mBackTimer != null) {
            mBackTimer.cancel();
            mBackTimer.clear();
            mBackTimer = null;
        }
    }

    @Override
    public void back() {
        stopSound();
        stoptBackTimer();
        super.back();
    }

    @Override
    public void stop() {
        stopSound();
        stoptBackTimer();
        super.stop();
    }

    /**
     * The click listener is detached and the sound thread and timer are cleared before the base
     * teardown, so nothing calls back into a destroyed view.
     */
    @Override public void onDestroy() {
        if (mOKButton != null) {
            mOKButton.setOnClickListener(null);
        }
        mOKButton = null;

        if (mSoundThread != null) {
            mSoundThread.clear();
            stopSound();
            mSoundThread = null;
        }

        stoptBackTimer();
        super.onDestroy();
    }

    private void startSound() {
        stopSound();
        this.mSoundThread = new SoundThread(this);
        this.mSoundThread.start();
    }

    private void stopSound() {
        if (mSoundThread != null) {
            mSoundThread.clear();
            mSoundThread = null;
        }
    }

    /**
     * Beeps roughly every 2 seconds (an alert of 500 and 200, then a 2000 ms sleep) until clear()
     * is called or the view has been garbage collected.
     */
    static class SoundThread extends Thread {
        WeakReference<ActiveBookingNoticeView> mView;
        /**
         * volatile so that clear(), called from the UI thread, is seen by the loop; it stops after
         * the current sleep ends.
         */
        volatile boolean mSoundOn = true;

        public SoundThread(ActiveBookingNoticeView service) {
            mView = new WeakReference<ActiveBookingNoticeView>(service);

        }

        @Override
        public void run() {
            while (mSoundOn) {
                WeakReference<ActiveBookingNoticeView> ref = mView;
                ActiveBookingNoticeView view = ref != null ? ref.get() : null;
                if (view == null) {
                    break;
                }
                // Any exception is swallowed, including an interrupted sleep and a failing alert,
                // and the loop simply tries again.
                try {
                    view.Service().AlertManager().alert("beep", 500, 200);
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }

        public void clear() {
            mSoundOn = false;
            if (mView != null) {
                mView.clear();
            }
            mView = null;

        }

    }

    /** Shows the remaining time on the OK button and goes back when it runs out. */
    static class BackCountDownTimer extends CountDownTimer {
        WeakReference<ActiveBookingNoticeView> mView;

        public BackCountDownTimer(ActiveBookingNoticeView view, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mView = new WeakReference<ActiveBookingNoticeView>(view);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Stores the remaining time in the view's mBackTime and shows it on the button as
            // minutes and seconds. For example, 9500 ms gives (9500/60000)%60 = 0 minutes and
            // (9500/1000)%60 = 9 seconds.
            if (mView == null || mView.get() == null) { return; }
            mView.get().mBackTime = millisUntilFinished;
            if (mView.get().Service() != null && mView.get().mOKButton != null) {
                mView.get().mOKButton.setText(String.format(mView.get().Service().getString(R.string.active_booking_notice_ok_timer_button), (int) ((millisUntilFinished / 60000) % 60), (int) (millisUntilFinished / 1000) % 60));
            }
        }

        @Override
        public void onFinish() {
            // When the countdown ends with the activity still attached, the notice dismisses
            // itself as if OK had been pressed.
            if (mView.get().Service() != null) {
                mView.get().onBackPressed();
            }
        }

        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }

        public void clear() {
            if (mView != null) {
                mView.clear();
            }
            mView = null;
        }

    }
}
