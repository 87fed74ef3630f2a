/*
 * Lists messages created since a start time chosen with a today, week or month filter, merging
 * locally stored messages with the server's list. show and filter changes call showView, which
 * sets mDateFilter in seconds and requests messages from that lower bound. messagesResponse then
 * rebuilds the adapter on the UI thread. Tapping an entry opens it in the message view with a
 * callback that swaps the old adapter entry for the server's updated copy, or only removes it when
 * given null.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Message;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.MessagesAdapter;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;
import com.belroNex.Widgets.WeakRadioGroupOnCheckedChangeListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class MessagesView extends belroNexBaseView {
	private MessagesAdapter mMessagesAdapter;
	private ListView mMessagesView;
	private RadioGroup mFilterButtons;
	private Button mBackButton, mHomeButton;
	/**
	 * mUpdate stops the filter listener from loading while show changes the checked button;
	 * mHideHome is passed on to each message that is opened.
	 */
	private boolean mUpdate = false, mHideHome;
	/**
	 * Lower bound on creation time in Unix seconds, shared by the API query and the database
	 * lookup.
	 */
	long mDateFilter = 0;
			
	public MessagesView(Context context, belroNexActivity parent) {
		super(context, parent);
	}
	
	@Override
	public void onInitialize() {
		setContentView(R.layout.messages);
		mMessagesView = (ListView) findView(R.id.messages_list);		
		mMessagesAdapter = new MessagesAdapter(getContext(), R.layout.messages_row);
		mMessagesView.setAdapter(mMessagesAdapter);
		mMessagesView.setOnItemClickListener(new WeakOnItemClickListener<MessagesView>(this) {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				Message message = View().mMessagesAdapter.getItem(position);
				View().showMessage(message, position);
			}
		});
		
		mBackButton = (Button) findView(R.id.messages_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<MessagesView>(this) {
			@Override
			public void onClick(View v) {
				View().onBackPressed();
			}			
		});
		mHomeButton = (Button) findView(R.id.messages_home_button);
		mHomeButton.setOnClickListener(new WeakOnClickListener<MessagesView>(this) {
			@Override
			public void onClick(View v) {
				View().Service().showPreviousView(HomeView.class, MessagesView.class);
			}			
		});
		mFilterButtons = (RadioGroup) findView(R.id.messages_filter_buttons);
		mFilterButtons.setOnCheckedChangeListener(new WeakRadioGroupOnCheckedChangeListener<MessagesView>(this) {
			@Override
			public void onCheckedChanged(RadioGroup g, int id) {
				// Any id other than today or week falls through to the month case in showView.
				if (!View().mUpdate) View().showView(id);
			}
		});
	}

	/**
	 * The callback removes the original object, carried as mData, and inserts any replacement at
	 * the tapped position so the list order is kept.
	 */
	protected void showMessage(Message message, final int position) {
		if (Service() != null && message != null) {
			final Message oldMessage = message;
			Service().showMessage(message, 
					new WeakObjectRunnable<MessagesView, Message>(this, oldMessage) {
						@Override
						public void run(Message data) {
							mParent.get().mMessagesAdapter.remove((Message) mData);
							if (data != null) {
								mParent.get().mMessagesAdapter.insert(data, position);
							}
						}
					},mHideHome);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * mUpdate is raised around check() so the change listener does not trigger a load. showView is
	 * then called once directly, so the today list is reloaded even when today was already
	 * selected.
	 */
	public void show(boolean hideHome) {
		mHideHome = hideHome;
		mHomeButton.setVisibility(hideHome ? View.GONE : View.VISIBLE);
		mUpdate = true;
		RadioGroup buttons = (RadioGroup) findView(R.id.messages_filter_buttons);
		if (buttons.getCheckedRadioButtonId() != R.id.messages_today_button)
			buttons.check(R.id.messages_today_button);
		mUpdate = false;
		showView(R.id.messages_today_button);
	}
	
	/**
	 * Today means local midnight, set through the Date setters; week goes back 7 days from now,
	 * and any other id goes back one calendar month. Milliseconds divided by 1000 give seconds,
	 * e.g. 1700000000123 becomes 1700000000.
	 */
	private void showView(int buttonId) {
		switch (buttonId) {
		case R.id.messages_today_button:
			Date currentDate = new Date();
			// Milliseconds are not reset, but the division by 1000 below truncates them away.
			currentDate.setHours(0);
			currentDate.setMinutes(0);
			currentDate.setSeconds(0);
			mDateFilter = (currentDate.getTime() / 1000);							
			break;
		case R.id.messages_week_button:			
			currentDate = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(currentDate);
			c.add(Calendar.DAY_OF_YEAR, -7);			
			mDateFilter = (c.getTime().getTime() / 1000);
			break;
		default:
			currentDate = new Date();
			c = Calendar.getInstance();
			c.setTime(currentDate);
			c.add(Calendar.MONTH, -1);			
			mDateFilter = (c.getTime().getTime() / 1000);
			break;
		}
		// Requests messages created at or after mDateFilter, sorted by creation descending;
		// messagesResponse handles the result on the UI thread.
		Service().API().messages(R.string.loader_default_title, new WeakResponseRunnable<Message[], MessagesView>(this) {
			@Override
			public void run(final APIResponse<Message[]> result) {
				mParent.get().Service().runOnUiThread(new WeakRunnable<MessagesView>(mParent.get(), result) {
					@Override
					public void run() {
						mParent.get().messagesResponse((APIResponse<Message[]>) mData);
					}}
			);}
			},
			0, "created;gteq" + mDateFilter, "created;desc");
	}

	/**
	 * Rebuilds the list from scratch. Database messages for mDateFilter are keyed by ID, then
	 * server results from a successful call overwrite entries with the same ID. On failure the
	 * error is shown, but the database messages are still listed.
	 */
	protected void messagesResponse(APIResponse<Message[]> result) {
		mMessagesAdapter.clear();
		Message[] dbResults = belroNexDatabase.getInstance().getMessages(mDateFilter);
		HashMap<String,Message> messagesMap = new HashMap<String,Message>();
		if (dbResults != null) {
			for (Message m : dbResults) {
				messagesMap.put(Integer.toString(m.getID()), m);
			}
		}
		if (result == null || !result.succeded()) {
			Service().showError(result);
		} else {
			if (result.getResponse() != null) {
				dbResults = result.getResponse();
				for (Message m : dbResults) {					
					messagesMap.put(Integer.toString(m.getID()), m);				
				}
			}
		}
		Message[] messages = new Message[messagesMap.size()];
		messagesMap.values().toArray(messages);
		// Sorts ascending by getCreated, so older messages come first whatever order the server
		// used.
		Arrays.sort(messages, new Comparator<Message>() {
			@Override
			public int compare(Message arg0, Message arg1) {
				// Long.compareTo orders the values without subtracting them, so large differences
				// cannot overflow.
				return Long.valueOf(arg0.getCreated()).compareTo(Long.valueOf(arg1.getCreated()));
			}
		});
		mMessagesAdapter.addAll(messages);
	}

	@Override
	public void onDestroy() {
		if (mHomeButton != null) mHomeButton.setOnClickListener(null);
		mHomeButton = null;
		if (mFilterButtons != null) mFilterButtons.setOnCheckedChangeListener(null);
		mFilterButtons = null;
		if (mBackButton != null) mBackButton.setOnClickListener(null);
		mBackButton = null;
		if (mMessagesAdapter != null) mMessagesAdapter.clear();
		mMessagesAdapter = null;
		if (mMessagesView != null) {
			mMessagesView.setAdapter(null);
			mMessagesView.setOnItemClickListener(null);
		}
		mMessagesView = null;
		super.onDestroy();
	}
}
