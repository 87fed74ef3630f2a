/*
 * Shows a running log in a notification view; each addLog call puts the new entry and a separator
 * line at the top, so the newest entry is shown first.
 */
package com.belroNex.Views;

import android.content.Context;
import android.widget.EditText;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;

public class LogNotificationView extends belroNexBaseNotificationView
{
    private EditText mLog;
    
    public LogNotificationView(Context context, belroNexActivity service) 
    {
        super(context, service);
    }

    @Override
    public void onInitialize() 
    {
        setContentView(R.layout.log_notifier);
        
        mLog = findView(R.id.log_notifier_text);
    }
    
    @Override
    public void onDestroy()
    {       
        mLog = null;
        
        super.onDestroy();
    }
    
    /**
     * Works only after onInitialize and before onDestroy, because mLog is set only between those
     * calls.
     */
    public void addLog(String log)
    {
        mLog.getText().insert(0, log + "\n---------------------\n");
    }
}
