/*
 * Keeps an activity's PIM-disconnected notice in step with the PIM manager's connection status.
 * The constructor registers itself with the manager and then replays the current status, so a
 * change made before registration is still shown. Every later status change goes through the same
 * show-or-remove logic. The activity is held weakly, and stop unregisters the listener and drops
 * the reference.
 */
package com.belroNex.Util.PIM;

import com.belroNex.Driver.belroNexActivity;

import java.lang.ref.WeakReference;

public class PIMConnectionNotifier implements IPIMListener
{
	/**
	 * A weak reference, so this notifier does not keep the activity alive; each use must handle a
	 * null result.
	 */
	private final WeakReference<belroNexActivity> mService;
	private final PIMManager mPIMManager;

	public PIMConnectionNotifier(belroNexActivity context, PIMManager pimManager)
	{
		mService = new WeakReference<belroNexActivity>(context);
		mPIMManager = pimManager;
        mPIMManager.addListener(this);

        //start - in case we missed initial notification
        startNotification(mPIMManager.getStatus(), mPIMManager.getProvider());
	}

	private void startNotification(PIMConnectionStatus status, String pim)
	{
		belroNexActivity service = Service();
		if(service == null) return;
		// Any status other than CONNECTED shows the notice, including CONNECTING and the null
		// status a manager has before its first setStatus.
		if(status != PIMConnectionStatus.CONNECTED)
        {
           service.showPIMDeviceDisconnected(status, pim);
        }
		else if(status == PIMConnectionStatus.CONNECTED)
		{
			service.removePIMDeviceDisconnected();
		}
	}

	private belroNexActivity Service()
	{
		return mService.get();
	}

	public void stop()
	{
		if (mPIMManager != null)
		{
			mPIMManager.removeListener(this);
		}
		mService.clear();
	}

	@Override
	public void statusChanged(PIMConnectionStatus status) 
	{
		if(mPIMManager == null) return;
		
		belroNexActivity service = Service();
		// A connected-analytics event is sent only for live status changes, not for the status
		// replayed by the constructor.
		if(status == PIMConnectionStatus.CONNECTED && service != null && service.getAppAnalytics() != null)
		{
			service.getAppAnalytics().pimConnectedEvent(mPIMManager.getProvider());
		}

		startNotification(status, mPIMManager.getProvider());
	}
}
