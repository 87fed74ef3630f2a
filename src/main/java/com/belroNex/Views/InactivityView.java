/*
 * Shows a one-minute inactivity warning with a live countdown, and ClientConfig's inactivity
 * action chooses the message. front starts a fresh 60-second timer that ticks every second, while
 * back and onDestroy cancel it. The nested InactivityTimer writes the remaining time into this
 * view through a WeakReference.
 */
package com.belroNex.Views;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Widgets.WeakOnClickListener;

import java.lang.ref.WeakReference;

public class InactivityView extends belroNexBaseView
{
    private TextView mInactivityText;
    private TextView mInactivityTimerText;
    private Button   mHomeButton;
    
    /**
     * Holds at most one countdown; startTimer cancels and clears the previous timer before
     * replacing it, so two timers never update the same text.
     */
    InactivityTimer mInactivityTimer;
    
    /**
     * Stores the remaining milliseconds from the most recent tick.
     */
    private long  mInactivityTime = 0;
    
    public InactivityView(Context context, belroNexActivity activity) 
    {
        super(context, activity);
    }

    @Override
    public void onInitialize() 
    {
        setContentView(R.layout.inactivity);
        
        mInactivityText = findView(R.id.inactivity_text);
        mInactivityTimerText = findView(R.id.inactivity_timer);
        
        mHomeButton = findView(R.id.inactivity_home_button);
        mHomeButton.setOnClickListener(new WeakOnClickListener<InactivityView>(this) {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }
 
    private void startTimer()
    {
        // An inactivity action of 1 shows the log-off message, and any other value shows the
        // unavailable message.
        mInactivityText.setText(ClientConfig.getInstance().getInactivityAction() == 1 ? R.string.inactivity_message_logoff : R.string.inactivity_message_unavailable);
        
        if(mInactivityTimer != null)
        {
            mInactivityTimer.cancel();
            mInactivityTimer.clear();
        }
        
        mInactivityTimer = new InactivityTimer(this, 60000, 1000);
        mInactivityTimer.start();
    }
    
    private void stopTimer()
    {
        if(mInactivityTimer != null)
        {
            mInactivityTimer.cancel();
            mInactivityTimer.clear();
        }
    }
    
    @Override
    public void front()
    {
        startTimer();
    }
    
    @Override
    public void back()
    {
        stopTimer();
    }
    
    @Override
    public void onDestroy()
    {
        stopTimer();
        
        if(mInactivityTimer != null) mInactivityTimer.clear();
        mInactivityTimer = null;
        
        if(mHomeButton != null) mHomeButton.setOnClickListener(null);
        mHomeButton = null;
        
        mInactivityText = null;
        mInactivityTimerText = null;
                
        super.onDestroy();
    }
    
    /**
     * Keeps the view only through a WeakReference, and clear drops even that reference, both when
     * cancelled and when finalized.
     */
    static class InactivityTimer extends CountDownTimer
    {
        WeakReference<InactivityView> mView;
        
        public InactivityTimer(InactivityView view, long millisInFuture, long countDownInterval) 
        {
            super(millisInFuture, countDownInterval);
            
            mView = new WeakReference<InactivityView>(view);
        }

        @Override
        public void onTick(long millisUntilFinished) 
        {
            mView.get().mInactivityTime = millisUntilFinished;
            
            // Passes minutes, then seconds, to the format string: 60000 ms gives 1 and 0, and
            // 59000 ms gives 0 and 59. The text is skipped while Service() is null.
            if(mView.get().Service() != null) 
                mView.get().mInactivityTimerText.setText(String.format(mView.get().Service().getString(R.string.inactivity_timer), (int)((millisUntilFinished / 60000) % 60), (int)(millisUntilFinished / 1000) % 60));
        }
        
        @Override
        public void onFinish()
        {
            // The final tick is not guaranteed to reach zero, so the text is set to zero
            // explicitly.
            mView.get().mInactivityTimerText.setText("00:00");
        }
        
        @Override
        protected void finalize() throws Throwable
        {
            clear();
            super.finalize();
        }
        
        public void clear()
        {
            if(mView != null) mView.clear();
            mView = null;
        }
    }
}
