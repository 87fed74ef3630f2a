package com.belroNex.Net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.belroNex.Driver.belroNexService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ACRA;
import org.json.JSONException;

public class SmsReceiver extends BroadcastReceiver {
	private final ReentrantLock mLock = new ReentrantLock();
	private static SmsReceiver mInstance;
	private Hashtable<String, MessageReceived> mRunnables;
	private int mMessageIdentifier;
	private WeakReference<belroNexService> mService;
	private Hashtable<String, MultipleResponse> mResponse = new Hashtable<String, MultipleResponse>();

	public static SmsReceiver getInstance() {
		if (mInstance == null)
			mInstance = new SmsReceiver();

		return mInstance;
	}

	public void clearInstance() {
		if (mService != null)
			mService.clear();
		mService = null;

		mInstance = null;
	}

	public SmsReceiver() {
		mRunnables = new Hashtable<String, MessageReceived>();
		mMessageIdentifier = 0;
	}

	public void initialize(belroNexService service) {
		mService = new WeakReference<belroNexService>(service);
	}

	public MessageReceived get(String identifier) {
		return null;
	}

	public MessageReceived register(ResponseRunnable action) {
		mLock.lock();
		try {
			mMessageIdentifier++;
			mMessageIdentifier = mMessageIdentifier % 100;
			String identifier = String.format("%02d", mMessageIdentifier);
			if (mRunnables.containsKey(identifier))
				return null;
			else {
				MessageReceived controller = new MessageReceived();
				controller.Identifier = identifier;
				controller.Response = action;
				mRunnables.put(identifier, controller);
				return controller;
			}
		} finally {
			mLock.unlock();
		}

	}

	public void releaseId(String identifier) {
		mLock.lock();
		try {
			mRunnables.remove(identifier);
		} finally {
			mLock.unlock();
		}
	}

	public class MessageReceived {
		public String Identifier = "";
		public boolean Received = false;
		public ArrayList<String> Parts;
		public ResponseRunnable Response;
		public boolean WaitForResponse;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			Object[] pdus = (Object[]) bundle.get("pdus");
			String message = "";
			for (int i = 0; i < pdus.length; i++) {

				SmsMessage currentMessage = SmsMessage
						.createFromPdu((byte[]) pdus[i]);
				System.out.println("Received message from: "
						+ currentMessage.getOriginatingAddress());

				message = currentMessage.getMessageBody().toString();

				System.out.println(message);

				if (message.length() >= 3
						&& (message.charAt(0) == '#')
						&& ((Character.isDigit(message.charAt(1)) && Character
								.isDigit(message.charAt(2))) || ((message
								.charAt(1) == '#') && (message.charAt(2) == '#')))) {
					System.out.println("Message received");
					try {
						// drop the leading '#'; the next two characters are
						// the message identifier
						message = message.substring(1);
						System.out.println(message);

						if (message.charAt(2) == '#'
								|| message.charAt(2) == '@')
							getInstance().respondeMultiple(
									message.substring(0, 2),
									message.substring(2));
						else
							getInstance().responde(message.substring(0, 2),
									message.substring(2));
						abortBroadcast();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	private void respondeMultiple(String id, String content) {
		if (!mResponse.containsKey(id)) {
			System.out.println("New message ");
			mResponse.put(id, new MultipleResponse());
		}

		System.out.println(content);

		if (mResponse.get(id).addResponse(content)) {
			responde(id, mResponse.get(id).getMessage());
			mResponse.remove(id);
		}
	}

	private void responde(String id, String content) {
		System.out.println("Respond received: " + id);
		// Check if the answer is for the backup
		if (id.equals("##")) {
			mService.get().API().backupModeRequest(content);
		} else if (mRunnables.containsKey(id)) {
			System.out.println("Run the response");
			MessageReceived controller = mRunnables.get(id);
			if (controller != null) {
				System.out.println(content);

				controller.Received = true;
				if (controller.Response != null) {
					try {
						controller.Response.run(content);
					} catch (JSONException e) {
						e.printStackTrace();

						ACRA.getErrorReporter().handleException(e);
					} catch (IOException e) {
						e.printStackTrace();
						ACRA.getErrorReporter().handleException(e);
					}
				}

				releaseId(id);
			}
		}
	}
}
