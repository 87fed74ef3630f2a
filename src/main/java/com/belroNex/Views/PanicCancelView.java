/*
 * Runs the panic screen. start() plays a looping alarm, sends a panic request to the server and
 * pulses the background of the panic text, while a PIN panel lets the driver cancel. When the PIN
 * matches the configured password, a panic the server has confirmed is cancelled with a second
 * request; if the panic is not confirmed, the view just returns to the previous view. Server
 * replies are moved to the UI thread, where they update mPanicSent and pass a Boolean to each
 * registered callback. The pulse is a Runnable that reposts itself on mHandler and sends
 * handleMessage a message every mDelay ms until mStop is set or its pending posts are removed.
 */
package com.belroNex.Views;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.enums.SilentPanic;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PanicCancelView extends belroNexBaseView implements Handler.Callback
{
	private LinearLayout mLinearLayout;

	private TextView mPanicText;

	private EditText mPinText;

	private Button mCancelOKButton;

	private Button mCancelButton;

	private MediaPlayer mMediaPlayer;

	public PanicCancelView(Context context, belroNexActivity activity)
	{
		super(context, activity);
	}

	public void onInitialize()
	{
		setContentView(R.layout.panic_cancel);

		mLinearLayout = (LinearLayout)findViewById(R.id.panic_cancel);
		mPanicText = (TextView)findViewById(R.id.panic_content);
		mPinText = (EditText)findViewById(R.id.panic_cancel_alert_pin);

		mCancelOKButton = (Button)findView(R.id.panic_cancel_ok);
		mCancelOKButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// OK stays disabled while the PIN is checked. cancel() enables it again on a wrong
				// PIN, and goBack() and cancelPanic() enable it again too.
				mCancelOKButton.setEnabled(false);
				mCancelButton.setEnabled(true);
				cancel();				
			}
		});

		((Button)findView(R.id.panic_cancel_cancel)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(ClientConfig.getInstance().getSilentPanic() == SilentPanic.DriverDisabled)
				{
					onBackPressed();
				}
				
				// Dismisses the PIN panel and restarts the background pulse that showCancel()
				// stopped.
				mCancelButton.setEnabled(true);
				startTransition();
				hideCancel();
				
				Service().hideKeybord(mPinText);
			}
		});
		
		mCancelButton = (Button)findView(R.id.panic_cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				PanicCancelView.this.onBackPressed();
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		// When silent panic is set to DriverDisabled, back leaves the screen normally. In every
		// other case back only reopens the PIN panel, so the screen is left through the PIN check.
		if(ClientConfig.getInstance().getSilentPanic() == SilentPanic.DriverDisabled)
		{
			super.onBackPressed();
		}
		else
		{
			showCancel();
		}
	}

	private void cancel()
	{
		mCancelButton.setEnabled(true);
		Service().hideKeybord(mPinText);
		
		if(mPinText.getText().toString().equals(Service().getConfiguration().getPassword()))
		{
			// Only a panic the server has confirmed needs a cancel request. If no success reply
			// has arrived yet, the view just goes back.
			if(panicSent() && Service() != null)
			{
				cancelInternal();
			}
			else
			{
				goBack();
			}
		}
		else
		{
			mCancelOKButton.setEnabled(true);
		}
	}

	private void goBack()
	{
		hideCancel();

		stop();

		mCancelOKButton.setEnabled(true);
		Service().showPreviousView(PanicCancelView.class);
	}

	private void cancelInternal()
	{
		// Sends the same panic request with false, where panic() sends true. cancelPanic() then
		// moves the outcome onto the UI thread.
		Service().API().panic(false, R.string.loader_default_title, new ResponseRunnable<Driver>()
		{
			@Override
			public void run(APIResponse<Driver> response)
			{
				if(response != null && response.succeded())
				{
					cancelPanic(true);
				}
				else
				{
					// A failed cancel keeps the panic active. cancelPanic(false) only enables OK
					// again and tells the callbacks true.
					cancelPanic(false);
					Service().showError(response);
				}
			}
		});
	}

	private void hideCancel()
	{
		if(mLinearLayout != null)
		{
			mLinearLayout.setVisibility(View.GONE);
		}
	}

	private void showCancel()
	{
		// While the PIN panel is open, the cancel button is disabled and the pulse stops. The
		// field is cleared so an earlier entry isn't reused.
		mCancelButton.setEnabled(false);
		stopTransition();

		mLinearLayout.setVisibility(View.VISIBLE);
		mPinText.setText("");
		mPinText.requestFocus();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Expects the panic text background to be a TransitionDrawable. Each message starts one
		// transition lasting mDelay ms, and both handlers deliver to this method.
		TransitionDrawable trandition = (TransitionDrawable)mPanicText.getBackground();
		trandition.startTransition(mDelay);

		return true;
	}

	private Handler mHandler = new Handler(this);

	private Handler mPanicHandler = new Handler(this);

	private int mDelay = 1000;

	private Runnable mEvent = new Runnable()
	{
		@Override
		public void run()
		{
			// Removing pending posts first means repeated startTransition() calls can't stack
			// loops. After each run at most one post is pending, so with mDelay 1000 the pulse
			// fires once a second.
			mHandler.removeCallbacks(mEvent);

			if(!mStop)
			{
				mHandler.postDelayed(mEvent, mDelay);
				Message message = mHandler.obtainMessage();

				mHandler.sendMessage(message);
			}
		}
	};

	private AtomicBoolean mPanicSent = new AtomicBoolean();

	/** Server time of the reply that confirmed the panic. */
	private volatile long mPanicTime;

	/**
	 * back() sets this flag to end the pulse loop, and start() clears it for a new panic.
	 */
	private boolean mStop = false;

	private void stopSound()
	{
		if(mMediaPlayer != null)
		{
			// The player is released and nulled so that the next start() creates a fresh looping
			// player.
			mMediaPlayer.release();
		}

		mMediaPlayer = null;
	}

	private void startTransition()
	{
		mHandler.post(mEvent);
	}

	/**
	 * Filled by start() and sendPanic() without duplicates, and kept across panics until
	 * onDestroy().
	 */
	LinkedList<ObjectRunnable<Boolean>> mSilenCallback = new LinkedList<ObjectRunnable<Boolean>>();

	public void start(ObjectRunnable<Boolean> callback)
	{
		// If the server has already confirmed a panic, nothing is resent. The panic text is hidden
		// and the PIN panel opens directly.
		if(mPanicSent.get())
		{
			addSilentCallback(callback);
			mPanicText.setVisibility(View.INVISIBLE);
			showCancel();
		}
		else
		{
			addSilentCallback(callback);
			mPanicText.setVisibility(View.VISIBLE);
			mStop = false;
			mPanicSent.set(false);
			stopSound();
			mMediaPlayer = MediaPlayer.create(getContext(), R.raw.panic);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
			panic();
			startTransition();
		}
	}

	public boolean panicSent()
	{
		return mPanicSent.get();
	}

	public long panicTime()
	{
		return mPanicTime;
	}

	@Override
	public void back()
	{
		// Stops the sound and ends the pulse loop before leaving.
		if(Service() != null)
		{
			Service().setDisableShowMeterTimer(false);
		}

		stopSound();

		mStop = true;
		stopTransition();

		super.back();
	}

	private void stopTransition()
	{
		mHandler.removeCallbacks(mEvent);
	}

	/**
	 * Sends the panic request without sound, pulse or any change to the layout.
	 */
	public void sendPanic(ObjectRunnable<Boolean> callback)
	{
		addSilentCallback(callback);
		panic();
	}

	private void panic()
	{
		Service().API().panic(true, 0, new ResponseRunnable<Driver>()
		{
			@Override
			public void run(final APIResponse<Driver> result)
			{
				// The reply may arrive off the UI thread, so all view and state changes are posted
				// to it.
				Service().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Callbacks are told true only when the reply exists and succeeded. This
						// happens before the error path calls goBack().
						callSilentCallback(result != null && result.succeded());

						if(result == null || !result.succeded())
						{
							Service().showError(result);
							goBack();
						}
						else
						{
							// Stores 0 when the successful reply carries no Driver body.
							mPanicTime = result.getResponse() != null ? result.getResponse().getTimestamp() : 0;
							mPanicSent.set(true);
						}
					}
				});
			}
		});
	}

	public void cancelPanic(final boolean succeded)
	{
		Service().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(succeded)
				{
					mPanicSent.set(false);

					hideCancel();

					stop();

					Service().showPreviousView(PanicCancelView.class);
				}

				if(mCancelOKButton != null)
				{
					mCancelOKButton.setEnabled(true);
				}

				// The value is inverted. After a successful cancel the callbacks get false because
				// the panic is no longer active, and after a failed cancel they get true.
				callSilentCallback(!succeded);
			}
		});
	}

	private void callSilentCallback(boolean succeeded)
	{
		if(mSilenCallback.size() > 0)
		{
			for(ObjectRunnable<Boolean> callback : mSilenCallback)
			{
				callback.run(succeeded);
			}
		}
	}

	private void addSilentCallback(ObjectRunnable<Boolean> callback)
	{
		// contains() uses equals(), so adding the same callback instance twice keeps a single
		// entry.
		if(mSilenCallback.contains(callback))
		{
			return;
		}

		mSilenCallback.add(callback);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(mSilenCallback != null)
		{
			mSilenCallback.clear();
		}

		mSilenCallback = null;
	}

	@Override
	public int getPrioriy()
	{
		return 4;
	}
}
