/*
 * Lets the user pick one of a question's answer values on a wheel and passes the chosen key to a
 * callback supplied with the message. setMessage fills parallel key and value arrays from the
 * question's value map and gives the values to the wheel, and messageOK maps the wheel position
 * back to its key.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.API.Entities.Message;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Widgets.WeakOnClickListener;

import java.util.Map;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class MessageResponseView extends belroNexBaseView {

	private Message           mMessage;
	private Button            mOkButton;
	private Button            mBackButton;
	private TextView          mTitle;
	private WheelView         mResponseWheel;
	/**
	 * Texts and keys share indexes in the map's iteration order, so wheel position i selects
	 * mKeys[i].
	 */
	private String[]          mValues;
	private String[]          mKeys;
	private ObjectRunnable<String> mCallback;

	public MessageResponseView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	public void onInitialize() {
		setContentView(R.layout.message_response);
		mTitle = (TextView) findView(R.id.message_response_title);
		mResponseWheel = (WheelView) findView(R.id.message_response_value);
		mOkButton = (Button) findView(R.id.message_response_ok);
		mOkButton.setOnClickListener(new WeakOnClickListener<MessageResponseView>(this) {

			@Override
			public void onClick(View v) {
				View().messageOK();
			}
		});
		mBackButton = (Button) findView(R.id.message_response_back_button);
		mBackButton
				.setOnClickListener(new WeakOnClickListener<MessageResponseView>(this) {

					@Override
					public void onClick(View v) {
						View().onBackPressed();
					}
				});
	}

	@Override
	public void front() {
		super.front();
		// OK stays disabled after a tap, so coming back to the front enables it again for another
		// answer.
		mOkButton.setEnabled(true);
	}
	/**
	 * Disables OK against double submission and passes the selected key to the callback; without a
	 * callback it just goes back. An index outside mKeys sends nothing and leaves OK disabled
	 * until front or setMessage.
	 */
	protected void messageOK() {
		mOkButton.setEnabled(false);
		if (mCallback != null) {
			int i = mResponseWheel.getCurrentItem();
			if (i < mKeys.length)
				mCallback.run(mKeys[i]);
		} else
			onBackPressed();
	}

	/**
	 * Needs a message with a question; when the question has no values, the wheel keeps its
	 * previous adapter and the arrays their old contents.
	 */
	public void setMessage(Message message, ObjectRunnable<String> callback) {
		mOkButton.setEnabled(true);
		mMessage = message;
		mCallback = callback;
		mTitle.setText(mMessage.getQuestion().getTitle());
		if (mMessage.getQuestion().getValues() != null) {
			mValues = new String[mMessage.getQuestion().getValues().size()];
			mKeys = new String[mMessage.getQuestion().getValues().size()];
			int i = 0;
			for (Map.Entry<String, String> entry : message.getQuestion()
					.getValues().entrySet()) {
				mValues[i] = entry.getValue();
				mKeys[i] = entry.getKey();
				i++;
			}
			ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
					getContext(), mValues);
			mResponseWheel.setViewAdapter(adapter);
		}
	}

	@Override
	public void onDestroy() {
		mMessage = null;
		if(mOkButton != null)
			mOkButton.setOnClickListener(null);
		mOkButton = null;
		if(mBackButton != null)
			mBackButton.setOnClickListener(null);
		mBackButton = null;
		mTitle = null;
		if(mResponseWheel != null)
			mResponseWheel.setViewAdapter(null);
		mResponseWheel = null;
		mValues = null;
		mKeys = null;
		mCallback = null;
		super.onDestroy();
	}

	@Override
	public int getPrioriy() {
		return 3;
	}

}
