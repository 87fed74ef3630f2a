/*
 * Shows queued server messages one at a time, beeps repeatedly when new ones arrive, and sends the
 * user's acknowledgement or yes/no answer back through the API. setMessages appends unseen
 * messages and starts the beep thread. showMessage makes the queue head the raw current message
 * and, for a positive ID, fetches the full message before it becomes mCurrentMessage and is drawn.
 * A posted response returns on the UI thread, clears mCurrentMessage and calls onBackPressed,
 * which drops the head and shows the next message or leaves the view. mLockSync guards the queue,
 * mSoundLock the beep count.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Message;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class MessageNotificationView extends belroNexBaseView {

	//@formatter:off
	private static final int    ALERTS              = 8; 

	/**
	 * Guards mPlaySound, which the UI thread resets and the MessageSoundThread counts down.
	 */
	private final ReentrantLock mSoundLock          = new ReentrantLock();
	/**
	 * Guards mMessages, mMessagesHash and mCurrentMessageRaw across setMessages, showMessage,
	 * removeMessage and hasCurrentMessage.
	 */
	private final ReentrantLock mLockSync           = new ReentrantLock();
	/**
	 * Pending messages in arrival order; the head stays in the queue while it is shown and is
	 * removed only by removeMessage.
	 */
	private Vector<Message>     mMessages           = new Vector<Message>();
	/**
	 * IDs already queued, as decimal strings; entries are cleared only in onDestroy, so an ID seen
	 * once is skipped by every later setMessages call, and of two messages sharing an ID (for
	 * example both 0) only the first is kept.
	 */
	private HashMap<String,Boolean>mMessagesHash    = new HashMap<String,Boolean>();
	/**
	 * Beeps still to play; positive while a sound thread is looping, set to zero to end it.
	 */
	private int                  mPlaySound;
	private MessageSoundThread   mSoundThread;
	/**
	 * The message as drawn: the server copy fetched by ID, or the raw message itself when its ID
	 * is not positive. While it is non-null onBackPressed does nothing, so the view cannot be left
	 * until a response or close clears it.
	 */
	private Message              mCurrentMessage;
	/**
	 * Head of mMessages picked by showMessage; its ID is sent with the response and it is the
	 * element removed afterwards.
	 */
	private Message              mCurrentMessageRaw;
	private TextView             mMessageText;
	private TextView             mMessageResponseText;
	private Button               mNoticeButton;
	private Button               mQuestionButtonYes;
	private Button               mQuestionButtonNo;
	private LinearLayout         mQuestionButtons;
	private CheckBox             mSuppressCheck;
	//@formatter:on

	public MessageNotificationView(Context context, belroNexActivity service) {
		super(context, service);
	}
	
	@Override
	public void back() {
		super.back();
		// Silences remaining beeps and blanks the text; the queue and the current message are left
		// as they are.
		stopAlert();
		if(mMessageText != null)
			mMessageText.setText("");
	}	

	@Override
	public void onInitialize() {
		setContentView(R.layout.message_notification);
		mNoticeButton = (Button) findView(R.id.message_notification_ok);
		mNoticeButton
				.setOnClickListener(new WeakOnClickListener<MessageNotificationView>(this) {

					@Override
					public void onClick(View arg0) {
						View().okClick();
					}
				});

		mQuestionButtonYes = (Button) findView(R.id.message_notification_question_button_yes);
		mQuestionButtonYes
				.setOnClickListener(new WeakOnClickListener<MessageNotificationView>(this) {

					@Override
					public void onClick(View v) {
						View().questionYES();
					}
				});

		mQuestionButtonNo = (Button) findView(R.id.message_notification_question_button_no);
		mQuestionButtonNo
				.setOnClickListener(new WeakOnClickListener<MessageNotificationView>(this) {

					@Override
					public void onClick(View v) {
						View().questionNO();
					}
				});
		mQuestionButtons = (LinearLayout) findView(R.id.message_notification_question_buttons);
		mMessageText = (TextView) findView(R.id.message_notification_text);
		mSuppressCheck = (CheckBox) findView(R.id.message_notification_suppress);
		mMessageResponseText = (TextView) findView(R.id.message_notification_question_response);
	}

	/**
	 * Answers no. An already read message just closes; an unread one asks for confirmation, and
	 * only the confirm button posts answer 0.
	 */
	protected void questionNO() {
		if (mCurrentMessage != null) {
			if (mCurrentMessage.getRead())
				onBackPressed();
			else {
				// are you sure dialog
				new AlertDialog.Builder(Service())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.message_question_confirm_title)
						.setMessage(R.string.message_question_confirm_message)
						.setPositiveButton(
								R.string.message_question_confirm_ok,
								new WeakDialogInterfaceOnClickListener<MessageNotificationView>(
										this) {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										View().postMessage(0, null);
										onBackPressed();
									}
								})
						.setNegativeButton(
								R.string.message_question_confirm_cancel,
								new WeakDialogInterfaceOnClickListener<MessageNotificationView>(
										this) {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		} else
			onBackPressed();
	}

	/**
	 * Answers yes. If the question offers values, the user picks one in MessageResponseView and
	 * the callback posts 1 with the chosen key; otherwise 1 is posted with no value. getQuestion
	 * is assumed non-null here.
	 */
	protected void questionYES() {
		if (mCurrentMessage != null) {
			if (mCurrentMessage.getRead())
				onBackPressed();
			else if (Service()!= null) {
				if (mCurrentMessage.getQuestion().getValues() != null) {
					Service().showMessageResponseView(mCurrentMessage,
							new WeakObjectRunnable<MessageNotificationView, String>(
									this) {
								@Override
								public void run(String result) {
									mParent.get().postMessage(1, result);
								}
							});
				} else
					postMessage(1, null);
			}
		} else
			onBackPressed();
	}

	/**
	 * Posts the answer for the raw current message: i is 1 for OK or yes and 0 for no, string is
	 * the chosen value key or null, and the suppress box state goes along. The result arrives in
	 * postMessageOKRunnable; nothing is sent when the service or its API is missing.
	 */
	protected void postMessage(int i, String string) {
		if(Service() == null || Service().API() == null)
			return;
		Service().API().postMessage(mCurrentMessageRaw.getID(), i, string,
				true, mSuppressCheck.isChecked(),
				R.string.loader_default_title, postMessageOKRunnable);
	}

	/**
	 * On failure the error is shown and OK is re-enabled so the user can retry, with the message
	 * still current.
	 */
	private void postMessageResponseRunnable(APIResponse<Message> resultData) {
		if (resultData == null || !resultData.succeded()) {
			Service().showError(resultData);
			mNoticeButton.setEnabled(true);
		} else {
			// A question answered through the value picker left MessageResponseView open, so the
			// service is asked for a previous view with these two classes.
			if (mCurrentMessage != null && mCurrentMessage.getQuestion() != null
					&& mCurrentMessage.getQuestion().getValues() != null)
				Service().showPreviousView(MessagesView.class,
					MessageResponseView.class);
			// Must be cleared before onBackPressed, which ignores the call while a current message
			// is set; onBackPressed then removes this message and shows the next.
			mCurrentMessage = null;
			onBackPressed();
		}
	}

	/**
	 * Hands each post result to runOnUiThread, so postMessageResponseRunnable touches the widgets
	 * only on the UI thread.
	 */
	private WeakResponseRunnable<Message, MessageNotificationView> postMessageOKRunnable = new WeakResponseRunnable<Message, MessageNotificationView>(this) {

		@Override
		public void run(final APIResponse<Message> resultData) {
			mParent.get().Service().runOnUiThread(
					new WeakRunnable<MessageNotificationView>(mParent.get(),
							resultData) {

						@Override
						public void run() {
							mParent.get()
									.postMessageResponseRunnable((APIResponse<Message>) mData);
						}
					});
		}
	};

	/**
	 * OK is disabled at once so repeated taps are ignored while a post or dialog is pending; a
	 * cancelled dialog, a failed post or the next loaded message enables it again. Read messages
	 * and INFO messages without a server ID close without posting, INFO with an ID posts 1 at
	 * once, and any other type asks for confirmation first.
	 */
	private void okClick() {
		if (!mNoticeButton.isEnabled())
			return;
		if (Service()!= null) {
			mNoticeButton.setEnabled(false);
			if (mCurrentMessageRaw != null) {
				if (mCurrentMessageRaw.getRead()) {
					// this is just printing saved message
					mCurrentMessage = null;
					onBackPressed();
				} else if (mCurrentMessageRaw.getType().equalsIgnoreCase("INFO")) {
					if (mCurrentMessageRaw.getID() > 0)
						postMessage(1, null);
					else {
						mCurrentMessage = null;
						onBackPressed();
					}
				} else {
					//are you sure dialog
					new AlertDialog.Builder(Service())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.message_notice_confirm_title)
							.setMessage(R.string.message_notice_confirm_message)
							.setPositiveButton(
									R.string.message_notice_ok,
									new WeakDialogInterfaceOnClickListener<MessageNotificationView>(
											this) {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											View().postMessage(1, null);
										}
									})
							.setNegativeButton(
									R.string.message_notice_confirm_cancel,
									new WeakDialogInterfaceOnClickListener<MessageNotificationView>(
											this) {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											View().mNoticeButton.setEnabled(true);
										}
									}).show();
				}
			} else {
				mCurrentMessage = null;
				onBackPressed();
			}
		}
	}

	/**
	 * Removes the raw current message from the queue and clears both current fields; its ID stays
	 * in mMessagesHash.
	 */
	private void removeMessage() {
		mLockSync.lock();
		try {
			if (mCurrentMessageRaw != null) {
				mMessages.removeElement(mCurrentMessageRaw);
				mCurrentMessage = null;
				mCurrentMessageRaw = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mLockSync.unlock();
		}
	}

	@Override
	public void onBackPressed() {
		// A message is still being answered, so the view stays; callers clear mCurrentMessage
		// first when they want to move on.
		if (mCurrentMessage != null)
			return;
		// Drops the finished head, then shows the next queued message; only an empty queue lets
		// the base class handle back.
		removeMessage();
		// check if we have anything else to show, otherwise go back
		if (!showMessage())
			super.onBackPressed();
	}

	/**
	 * Queues messages with unseen IDs and returns true only while the queue is non-empty, counting
	 * older messages too. Beeps restart only if something new was added: with ID 5 already seen,
	 * passing 5 and 7 queues only 7 and beeps; passing 5 alone adds nothing and stays silent.
	 */
	public boolean setMessages(Message[] data) {
		boolean result = true;
		boolean success = false;
		mLockSync.lock();
		try {
			for (Message m : data) {
				if(!mMessagesHash.containsKey(String.valueOf(m.getID()))) {
					mMessages.addElement(m);
					mMessagesHash.put(String.valueOf(m.getID()), false);
					success = true;
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mLockSync.unlock();
		}
		if (success) // don't startAlert in case we have duplicates/failure to
						// add to the vector
			startAlert();
		if (mMessages.size() > 0)
			return true;
		else
			result = false;
		return result;
	}

	/**
	 * True from the moment showMessage picks a head until removeMessage drops it.
	 */
	public boolean hasCurrentMessage() {
		boolean result = false;
		mLockSync.lock();
		try {
			if (mCurrentMessageRaw != null)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mLockSync.unlock();
		}
		return result;
	}

	//@formatter:off
	private void startAlert() {
		// Under the lock, checks whether beeps were pending before resetting the count from
		// ClientConfig, so exactly one thread runs. Example: with 2 beeps left and a configured 5,
		// the running thread keeps going from 5; with 0 left a new thread is started.
		mSoundLock.lock();
		boolean startnow;
		startnow = mPlaySound > 0;
		try {
			mPlaySound = ClientConfig.getInstance().getMessageAlertPOBTimes();
		}catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			mSoundLock.unlock();
		}
		
		// a sound thread is already running, it picks up the new count
		if(startnow)
			return;
		mSoundThread = new MessageSoundThread(this);
		mSoundThread.start();
		return;
	}
	//@formatter:on

	static class MessageSoundThread extends Thread {
		/**
		 * Held weakly; the view is fetched once when the thread starts, and clear drops the
		 * reference.
		 */
		WeakReference<MessageNotificationView> mView;

		public MessageSoundThread(MessageNotificationView view) {
			mView = new WeakReference<MessageNotificationView>(view);
		}

		/**
		 * Actually play the sound - run as often as mPlaySound indicates
		 */
		//@formatter:off
		@Override
		public void run() {
			// Plays the beeps only if the view still exists, then drops the reference.
			if (mView != null && mView.get() != null)
				mView.get().playSoundProc();
			clear();
		}
		//@formatter:on

		public void clear() {
			if (mView != null)
				mView.clear();
			mView = null;
		}

		@Override
		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}
	}

	/**
	 * Actually play the sound - run as often as mPlaySound indicates
	 */
	public void playSoundProc() {
		// Each pass beeps, waits two seconds and decrements the count under mSoundLock, so a count
		// of 3 gives three beeps over about six seconds. A zero from stopAlert ends the loop after
		// the current wait. A failure also decrements the count, so the loop still runs down.
		while (mPlaySound > 0) {
			try {
				Service().AlertManager().alert("beep", 500, 200);
				Thread.sleep(2000);
				mSoundLock.lock();
				try {
					mPlaySound--;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mSoundLock.unlock();
				}
			} catch (Exception e) {
				mPlaySound--;
				e.printStackTrace();
			}
		}
	}
	/**
	 * Zeroing the count makes playSoundProc exit; the thread is not interrupted, so it may finish
	 * its current two-second wait first.
	 */
	private void stopAlert() {
		mSoundLock.lock();
		try {
			mPlaySound = 0;
			if (mSoundThread != null)
				mSoundThread.clear();
			mSoundThread = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mSoundLock.unlock();
		}
	}

	/**
	 * A successful response with a body becomes mCurrentMessage and is drawn after the suppress
	 * box is unticked and OK re-enabled; a failure only shows the error and leaves mCurrentMessage
	 * null.
	 */
	private void loadMessagePostRunnable(APIResponse<Message> resultData) {
		if (resultData == null || !resultData.succeded())
			Service().showError(resultData);
		else {
			if (resultData.getResponse() != null) {
				if (mSuppressCheck != null)
					mSuppressCheck.setChecked(false);
				if (mNoticeButton != null)
					mNoticeButton.setEnabled(true);
				mCurrentMessage = resultData.getResponse();
				displayMessage();
			}
		}
	}

	/**
	 * Shows the suppress box only when allowed, saves persistent messages to the database, and for
	 * questions shows either the recorded answer, if already read, or the yes/no buttons in place
	 * of OK. Widgets are null-checked because onDestroy sets them to null.
	 */
	private void displayMessage() {
		if (mCurrentMessage == null)
			return;
		if (mSuppressCheck != null)
			mSuppressCheck.setVisibility(
					mCurrentMessage.getCanSuppress() ? View.VISIBLE
							: View.GONE);
		if(mMessageText!= null)
			mMessageText.setText(mCurrentMessage.getMessage());
		if (mCurrentMessage.getPersist())
			belroNexDatabase.getInstance().createMessage(mCurrentMessage);
		if (mCurrentMessage.getQuestion() != null) {
			if (mCurrentMessage.getRead() && mMessageResponseText != null) {
				mMessageResponseText
						.setText(mCurrentMessage.getResponse() ? String
								.format(Service().getString(
										R.string.message_question_response_yes),
										mCurrentMessage.getDisplayValue())
								: Service()
										.getString(
												R.string.message_question_response_no));
				mMessageResponseText.setVisibility(View.VISIBLE);
			} else {
				if (mQuestionButtons != null)
					mQuestionButtons.setVisibility(View.VISIBLE);
				if (mNoticeButton != null)
					mNoticeButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false only when the views are not set up or the queue is empty. While a raw message
	 * is current, only a loaded message without a question is redrawn. Otherwise the queue head
	 * becomes current: widgets are reset and its text shown at once, then a positive ID triggers a
	 * server fetch drawn by loadMessagePostRunnable, while other IDs are drawn directly.
	 */
	public boolean showMessage() {
		if (Service() != null)
			Service().startAutoAdjustBrightness();
		if(mMessageText == null)
			return false;
		// Each branch below releases the lock itself; the new-message branch holds it through the
		// widget reset until the head is read.
		mLockSync.lock();
		boolean result = true;
		if (mCurrentMessageRaw != null) {
			mLockSync.unlock();
			// if mCurrentMessage is populated continue to display it
			if (mCurrentMessage != null
					&& mCurrentMessage.getQuestion() == null)
				// reset only info message
				displayMessage();
		} else if (mMessages.size() > 0) {
			
			mNoticeButton.setVisibility(View.VISIBLE);
			mQuestionButtons.setVisibility(View.GONE);
			mMessageResponseText.setVisibility(View.GONE);
			mMessageResponseText.setText("");
			mMessageText.setText("");
			try {
				mCurrentMessageRaw = mMessages.get(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mLockSync.unlock();
			}
			// new message is ready to be displayed
			if (mCurrentMessageRaw != null && mCurrentMessageRaw.getMessage() != null)
				mMessageText.setText(mCurrentMessageRaw.getMessage());
			if (mCurrentMessageRaw.getID() > 0) {
				// mCurrentMessage stays null until this fetch returns, so a back press meanwhile
				// removes this message and moves on.
				Service().API().message(
						mCurrentMessageRaw.getID(),
						R.string.loader_default_title,
						new WeakResponseRunnable<Message, MessageNotificationView>(
								this) {

							@Override
							public void run(final APIResponse<Message> resultData) {
								mParent.get().Service().runOnUiThread(
										new WeakRunnable<MessageNotificationView>(
												mParent.get(), resultData) {

											@Override
											public void run() {
												mParent
														.get()
														.loadMessagePostRunnable((APIResponse<Message>) mData);
											}
										});
							}
						}, 2);
			} else { // no server ID, show the message as received
				// Same steps as loadMessagePostRunnable plus displayMessage, without the database
				// save.
				mSuppressCheck.setChecked(false);
				mNoticeButton.setEnabled(true);
				mCurrentMessage = mCurrentMessageRaw;
				mSuppressCheck.setVisibility(
						mCurrentMessage.getCanSuppress() ? View.VISIBLE
								: View.GONE);
				mMessageText.setText(mCurrentMessage.getMessage());
				if (mCurrentMessage.getQuestion() != null) {
					if (mCurrentMessage.getRead()) {
						mMessageResponseText.setText(mCurrentMessage.getResponse() ? String.format(
										Service().getString(R.string.message_question_response_yes),
										mCurrentMessage.getDisplayValue())
										: Service().getString(
												R.string.message_question_response_no));
						mMessageResponseText.setVisibility(View.VISIBLE);
					} else {
						mQuestionButtons.setVisibility(View.VISIBLE);
						mNoticeButton.setVisibility(View.GONE);
					}
				}
			}
		} else {
			mLockSync.unlock();
			result = false;
		}
		
		return result;
	}
	
	@Override
	public void onDestroy() {
		// Stops the beeps and nulls fields, listeners and the post callback before the base class
		// cleans up.
		stopAlert();
		if (mSoundThread != null)
			mSoundThread.clear();
		mSoundThread = null;
		mMessageText = null;
		mMessageResponseText = null;
		mSuppressCheck = null;
		if( mMessages != null)
			mMessages.clear();
		mMessages = null;
		if(mMessagesHash!= null)
			mMessagesHash.clear();
		mMessagesHash = null;
		mCurrentMessage = null;
		mCurrentMessageRaw = null;
		if(mNoticeButton != null)
			mNoticeButton.setOnClickListener(null);
		mNoticeButton = null;
		if(postMessageOKRunnable!= null)
			postMessageOKRunnable.clear();
		postMessageOKRunnable = null;
		if(mQuestionButtonYes != null)
			mQuestionButtonYes.setOnClickListener(null);
		mQuestionButtonYes = null;
		if(mQuestionButtonNo!= null)
			mQuestionButtonNo.setOnClickListener(null);
		mQuestionButtonNo = null;
		
		super.onDestroy();
	}
	
	@Override
	public int getPrioriy() {
		return 3;
	}

}
