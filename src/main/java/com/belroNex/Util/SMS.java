/*
 * Sends text messages and shows a toast when the send-status broadcast reports a failure. register
 * must be called first, because sendSMS does nothing without a Context, and that same Context
 * registers this receiver and shows the toasts. unregister undoes the registration and drops the
 * singleton.
 */
package com.belroNex.Util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SMS extends BroadcastReceiver
{
	private static final String SENT = "SMS_SENT";
	private Context mContext;
	private static SMS mInstance;
	public static SMS getInstance()
	{
		if (mInstance == null)
			mInstance = new SMS();
		return mInstance;
	}
	
	public void register(Context context)
	{
		mContext = context;
		mContext.registerReceiver(this, new IntentFilter(SENT));
	}
	
	public void unregister()
	{
		if (mContext != null)
			mContext.unregisterReceiver(this);

		mContext = null;
		mInstance = null;
	}

	public void sendSMS(String number, String body)
	{
		if (mContext == null)
			return;

		// create the sentIntent parameter
		Intent sentIntent = new Intent(SENT);
		// Number and body are joined with @@@ into one extra, so the status broadcast carries
		// which message it concerns.
		sentIntent.putExtra("IDENTIFIER", number + "@@@" + body);
		PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sentIntent, 0);
		try
		{
			SmsManager.getDefault().sendTextMessage(number, null, body, sentPI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				// When sending throws, the generic failure code is fired through the same
				// PendingIntent, so onReceive shows the matching toast.
				sentPI.send(mContext, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
			}
			catch(PendingIntent.CanceledException ce)
			{
				ce.printStackTrace();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(SENT)) 
		{
			if (intent.getExtras() == null)
				return ;

			intent.getExtras().getString("IDENTIFIER");
			// The result code comes from the SMS system through the PendingIntent; success and
			// unlisted codes show nothing.
			switch (getResultCode())
			{
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(mContext, "Generic failure", Toast.LENGTH_SHORT).show();
					break;

				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(mContext, "Radio off", Toast.LENGTH_SHORT).show();
					break;

				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(mContext, "Null PDU", Toast.LENGTH_SHORT).show();
					break;

				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(mContext, "No service", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
}
