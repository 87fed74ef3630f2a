package com.belroNex.Driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * The shutdown receiver. The activity is told to stop when a broadcast is received.
 *
 */
public class ShutdownReceiver extends BroadcastReceiver {

    /**
     * Held weakly so the receiver does not keep the activity alive. A broadcast that arrives
     * before setMainActivityHandler, or after the activity is collected, does nothing.
     */
    WeakReference<belroNexActivity> mActivity;

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if ((mActivity != null) && (mActivity.get() != null)) {
            mActivity.get().stopApplication(false);
        }
    }

    /**
     * Set the activity handler for the event.
     * @param activity The activity handler.
     */
    public void setMainActivityHandler(belroNexActivity activity)
    {
        mActivity = new WeakReference<belroNexActivity>(activity);
    }
}
