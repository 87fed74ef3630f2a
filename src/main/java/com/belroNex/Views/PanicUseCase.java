/*
 * Sets up the home screen's panic button from the client configuration: visibility, label and
 * background colour. It then arms either a three-tap trigger or a press-and-hold trigger. Either
 * trigger asks the activity service to show the panic view and passes mPanicCallback, which
 * rewrites the button label to show whether the panic was sent. onDestroy() removes both listeners
 * and drops the button.
 */
package com.belroNex.Views;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.enums.PanicAction;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.graphics.DrawableUtil;

public class PanicUseCase extends UseCase
{
	private Button mPanicButton;

	public PanicUseCase(belroNexActivity activity, Button panicButton)
	{
		super(activity);
		
		this.mPanicButton = panicButton;
		
		if(!ClientConfig.getInstance().getOptionalFeature().isShowPanic())
		{
			mPanicButton.setVisibility(View.GONE);
		}
		
		if((ClientConfig.getInstance().getPanicLabel() != null && ClientConfig.getInstance().getPanicLabel().length() > 0))
		{
			mPanicButton.setText(ClientConfig.getInstance().getPanicLabel());
		}
		
		if(ClientConfig.getInstance().getPanicColour() != 0)
		{
			// Copies the background through its constant state and mutates the copy, so the
			// recolour doesn't change other views that share the same drawable state.
			Drawable drawable = mPanicButton.getBackground().getConstantState().newDrawable().mutate();
			DrawableUtil.replaceColor(drawable, R.id.button_common_background, ClientConfig.getInstance().getPanicColour());
			mPanicButton.setBackgroundDrawable(drawable);
		}
		
		// Only ThreeTimesTap uses clicks; every other action value uses the hold gesture.
		if(ClientConfig.getInstance().getPanicAction() == PanicAction.ThreeTimesTap)
		{
			mPanicButton.setOnClickListener(new WeakOnClickListener<PanicUseCase>(this)
			{
				public void onClick(View view)
				{
					View().panicTap();
				}
			});
		}
		else
		{
			mPanicButton.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent event)
				{
					return panicHold(event);
				}
			});
		}
	}

	private int mPanicButtonTicks = 0;

	private long mPanicButtonTick = 0;

	private void panicTap()
	{
		long currentTime = System.currentTimeMillis();

		// The 2000 ms window is measured from the first tap of a series. For taps at t, t+1500 and
		// t+2500, the third tap is 2500 ms after t, so the count resets and that tap starts a new
		// series with count 1.
		if(mPanicButtonTick > 0 && currentTime - mPanicButtonTick > 2 * 1000)
		{
			mPanicButtonTicks = 0;
		}

		if(mPanicButtonTicks == 0)
		{
			mPanicButtonTick = currentTime;
		}

		mPanicButtonTicks++;

		// The third tap inside the window opens the panic view and clears both counters.
		if(mPanicButtonTicks >= 3)
		{
			showPanicView();

			mPanicButtonTicks = 0;
			mPanicButtonTick = 0;
		}
	}

	private long mPanicHoldTime;

	private int mPanicHoldDuration = 3 * 1000;

	private boolean panicHold(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mPanicHoldTime = System.currentTimeMillis();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// The press must last strictly more than 3000 ms. A release at exactly 3000 ms does
			// nothing.
			if ((System.currentTimeMillis() - mPanicHoldTime) > mPanicHoldDuration)
			{
				mPanicHoldTime = 0;

				showPanicView();

				return false;
			}

			return false;
		}

		// Returning true on other actions, including ACTION_DOWN, keeps this listener receiving
		// the rest of the gesture.
		return true;
	}

	private void showPanicView()
	{
		Service().showPanicView(false, mPanicCallback);
	}

	ObjectRunnable<Boolean> mPanicCallback = new WeakObjectRunnable<PanicUseCase, Boolean>(this)
	{
		public void run(Boolean sent)
		{
			// Uses the default label unless a non-empty configured label exists, then appends the
			// active suffix when sent is true.
			String panicLabel = mParent.get().Service().getString(R.string.home_panic_button);
			
			if((ClientConfig.getInstance().getPanicLabel() != null && ClientConfig.getInstance().getPanicLabel().length() > 0))
			{
				panicLabel = ClientConfig.getInstance().getPanicLabel();
			}
			
			String panicText = sent ? panicLabel + mParent.get().Service().getString(R.string.home_panic_active_button) : panicLabel;

			mParent.get().mPanicButton.setText(panicText);
		}
	};

	@Override
	public void onDestroy()
	{
		if(mPanicButton != null)
		{
			mPanicButton.setOnClickListener(null);
			mPanicButton.setOnTouchListener(null);
		}

		mPanicButton = null;
	}
}
