/*
 * Lets the driver type a comment and hands the text to the CommentRunnable set by
 * setCommentDelegate. Enter or Done in the field and the OK button both pass the text to
 * setComment, set mAllowBack and go back, while the back button only tries to go back. When a
 * comment is required, mAllowBack starts false and the back button is hidden, so onBackPressed
 * hides the keyboard but stays on the screen until OK or Enter/Done. setCommentDelegate uses the
 * edit text and back button, so onInitialize must have run first.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.CommentRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnEditorActionListener;

public class GeneralCommentView extends belroNexBaseView
{
	private EditText	      mCommentEditText;
	private Button		      mOkButton;
    private Button			  mBackButton;
    private CommentRunnable<?>      mRunnable;
    private boolean           mAllowBack;
	
	public GeneralCommentView(Context context, belroNexActivity activity)
	{
		super(context, activity);
		
	}
	@Override
	public void onInitialize()
	{
		setContentView(R.layout.general_comment);
		
		mCommentEditText = (EditText)findView(R.id.general_comment_message);
		mCommentEditText.setOnEditorActionListener(new WeakOnEditorActionListener<GeneralCommentView>(this){
        	@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
        	{
        		// Fires on a hardware Enter key-down or on the IME Done action. Returning false
        		// lets the editor's default handling go on.
        		if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE))
        		{
        			if(View().mRunnable != null)
        				View().mRunnable.setComment(View().mCommentEditText.getText().toString());
        			View().mAllowBack = true;
        			View().onBackPressed();
        		}
        		return false;
        	}
		});	
		 
		mOkButton = (Button)findView(R.id.general_comment_ok);
		mOkButton.setOnClickListener(new WeakOnClickListener<GeneralCommentView>(this){ 
			@Override
            public void onClick(View v) 
			{
				if(View().mRunnable != null)
					View().mRunnable.setComment(View().mCommentEditText.getText().toString());
				View().mAllowBack = true;
				View().onBackPressed();
			}		
		});
		mBackButton =  (Button)findView(R.id.general_comment_back);
		mBackButton.setOnClickListener(new WeakOnClickListener<GeneralCommentView>(this){ 
			@Override
            public void onClick(View v) 
			{
				View().onBackPressed();
			}		
		});
	}
	@Override 
	public void onBackPressed()
	{
		if(Service() != null)
			Service().hideKeybord(mCommentEditText);
		// When a comment is required, this blocks leaving, system back included, until OK or
		// Enter/Done sets mAllowBack; the keyboard is hidden either way.
		if(mAllowBack)
			super.onBackPressed();
	}
	@Override
	public void stop()
	{
		// Passes false to setDisableShowMeterTimer when the screen stops.
		if(Service() != null)
			Service().setDisableShowMeterTimer(false);
		super.stop();
	}
	public void setCommentDelegate(CommentRunnable<?> runnable, boolean requireComment)
	{
		// Clears any text left from an earlier use of this view instance.
		mCommentEditText.setText("");
		mAllowBack = !requireComment;
		this.mRunnable  = runnable;
		if(requireComment)
			mBackButton.setVisibility(View.GONE);
		else 
			mBackButton.setVisibility(View.VISIBLE);
	}
	@Override
	public void onDestroy()
	{
		// Drops the listeners and references so that neither the runnable nor the widgets are held
		// after destroy.
		mRunnable = null;
		if(mCommentEditText != null)
			mCommentEditText.setOnEditorActionListener(null);
		mCommentEditText = null;
		if(mOkButton != null)
			mOkButton.setOnClickListener(null);
		mOkButton = null;
		if(mBackButton != null)
			mBackButton.setOnClickListener(null);
		mBackButton = null;
		super.onDestroy();
	}
}
