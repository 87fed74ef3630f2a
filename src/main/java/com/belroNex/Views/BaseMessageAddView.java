/*
 * Screen for sending a canned or custom message through postBaseMessage. setBaseMessages fills the
 * list adapter, records whether the messages belong to an active booking, hides the home button in
 * that case and switches to the list pane. Tapping a row sends its text with its row position, and
 * the custom pane sends typed text with position -1. Both paths go through sendMessage, whose
 * callback returns to the UI thread and calls sendMessageResponse. That method shows a success
 * dialog leading back to the active booking or home, or passes failures to showError.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.BaseMessage;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.BaseMessageListAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;

import java.util.ArrayList;

public class BaseMessageAddView extends belroNexBaseView 
{
	/**
	 * Pane indices used by mCurrentView and show(): LIST is the list of ready messages and
	 * CUSTOM_MESSAGE is the free-text form.
	 */
	private static final int LIST = 0;
	private static final int CUSTOM_MESSAGE = 1;
	private int mCurrentView = LIST;
	
	/**
	 * Set by setBaseMessages; it decides where the success dialog returns to and whether the home
	 * button is shown.
	 */
	private boolean mActiveBooking = false;
	
	private LinearLayout mListContainer;
	private LinearLayout mCustomMessageContainer;
	private BaseMessageListAdapter mBaseMessages;
	private ListView mBaseMessagesView;
	
	private EditText mMessagesTextView;
	
	private Button mAddButton;
	private Button mAddSendButton;
	private Button mBackButton;
	private Button mHomeButton;
	
	public BaseMessageAddView(Context context, belroNexActivity service) 
	{
		super(context, service);
	}

	@Override
	public void onInitialize() 
	{
		this.setContentView(R.layout.basemessage_add);
		
		mListContainer = (LinearLayout)findView(R.id.basemessage_add_list_container);		
		mCustomMessageContainer = (LinearLayout)findView(R.id.basemessage_add_custom_message_container);
		
		mMessagesTextView = (EditText)findView(R.id.basemessage_add_message);
		
		mBaseMessagesView = (ListView)this.findView(R.id.basemessage_add_list);
		mBaseMessages = new BaseMessageListAdapter(getContext(), R.layout.basemessage_add_list_row);
		mBaseMessagesView.setAdapter(mBaseMessages);
		mBaseMessagesView.setItemsCanFocus(false);
		
		// Single choice lets a tapped row stay checked until the success dialog clears it by
		// position.
		mBaseMessagesView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mBaseMessagesView.setOnItemClickListener(new  WeakOnItemClickListener<BaseMessageAddView>(this) 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, android.view.View v, int position, long arg3) 
			{
				String item = View().mBaseMessages.getItem(position);
				
				// The row text is sent immediately, with no confirmation step.
				View().sendMessage(item, position);
			}
		});
		
		mAddButton = (Button)findView(R.id.basemessage_add_ok);
		mAddButton.setOnClickListener(new WeakOnClickListener<BaseMessageAddView>(this) 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				View().add();
			}
		});
		
		mAddSendButton = (Button)findView(R.id.basemessage_add_send_button);
		mAddSendButton.setOnClickListener(new WeakOnClickListener<BaseMessageAddView>(this) 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				// This button only opens the custom pane; add() does the sending from there.
				View().show(BaseMessageAddView.CUSTOM_MESSAGE);
			}
		});
		
		mBackButton = (Button)findView(R.id.basemessage_add_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<BaseMessageAddView>(this) 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				View().onBackPressed();
			}
		});
		
		mHomeButton = (Button)findView(R.id.basemessage_add_home_button);
		mHomeButton.setOnClickListener(new WeakOnClickListener<BaseMessageAddView>(this) 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				// showPreviousView receives HomeView as the target and this class as the view
				// being left.
				View().Service().showPreviousView(HomeView.class, BaseMessageAddView.class);
			}
		});
	}

	protected void add() 
	{
		boolean hasError = false;
		
		String text = mMessagesTextView.getText().toString().trim();
		
		
		// trim() never returns null, so the check comes down to empty text; e.g. "   " becomes ""
		// and sets the field error instead of sending.
		if ( text != null && text.length() == 0  )
    	{
    		mMessagesTextView.setError(Service().getString(R.string.basemessage_add_message_error));
    		hasError = true;
    	}
    	
    	if (!hasError)
    	{
    		sendMessage(text, -1);
    	}
	}
	
	protected void sendMessage(String text, final int position)
	{
		String message = text;
		
		// position is final so the anonymous callbacks can carry it through to
		// sendMessageResponse.
		Service().API().postBaseMessage(message, R.string.loader_default_title, 
				new WeakResponseRunnable<BaseMessage, BaseMessageAddView>(this) 
				{
			        @Override
			        public void run(final APIResponse<BaseMessage> data)
			        {
			        	  // The reply is moved to the UI thread because sendMessageResponse builds
			        	  // dialogs and changes views.
			        	  mParent.get().Service().runOnUiThread(new WeakRunnable<BaseMessageAddView>(mParent.get(), data) 
			        	  {
			                  @Override
			                  public void run() 
			                  {
			                	  mParent.get().sendMessageResponse((APIResponse<BaseMessage>)mData, position);
			                  }
			        	  });
			        }
				});
	}
	
	
	protected void sendMessageResponse(APIResponse<BaseMessage> response, final int position)
	{
		// A null response, or one where succeded() is false, goes to showError, which receives the
		// response as is, null included.
		if ( response != null && response.succeded() )
		{
		   
            new AlertDialog.Builder(Service())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.basemessage_success_title)
        	    	.setMessage(R.string.basemessage_success_message)
        	    	.setPositiveButton(R.string.basemessage_success_ok, 
        	    			new WeakDialogInterfaceOnClickListener<BaseMessageAddView>(this)
        	    			{
        	    				@Override
        	    				public void onClick(DialogInterface dialog, int which) 
        	    				{
        	    					// The OK handler resets the pane state so the next visit
        	    					// starts on the list.
        	    					View().mCurrentView = LIST;
        	    					
        	    	
                	            	if (View().mActiveBooking)
                	            	{
                	            		View().Service().backToActive();
                	            	}
                	            	else
                	            	{
                	            		View().Service().showPreviousView(HomeView.class, BaseMessageAddView.class);
                	            	}
                	            	
                	            	// -1 marks a custom message that has no list row
                	            	if (position >= 0)
                	            	{
                	            		View().mBaseMessagesView.setItemChecked(position, false);
                	            	}
                	            	
        	    				}
        	    			})
        	    	.show();               
                
		}
		else 
		{
			Service().showError(response);
		}
	}
	
	
	private void show(int viewIndex)
	{
		mCustomMessageContainer.setVisibility(View.GONE);
		mListContainer.setVisibility(View.GONE);
		mCurrentView = viewIndex;
		
		// Any index other than CUSTOM_MESSAGE shows the list; both panes are hidden first so that
		// only one ends up visible.
		if (viewIndex != CUSTOM_MESSAGE)
		{
			mListContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			// Opening the custom pane always clears any earlier text.
			mMessagesTextView.setText("");
			mCustomMessageContainer.setVisibility(View.VISIBLE);
		}
	}
    
	@Override
    public void onBackPressed()
	{
    	// Back from the custom pane only returns to the list; from the list it re-enables the
    	// meter timer and then leaves the screen.
    	if (mCurrentView != CUSTOM_MESSAGE)
    	{
    		if (Service() != null)
        		Service().setDisableShowMeterTimer(false);
            super.onBackPressed();	
    	}
    	else
    	{
    		show(LIST);
    	}
		
    }	
	
	
	/**
	 * list must be non-null; the adapter is cleared first, so repeated calls replace rows rather
	 * than append them.
	 */
	public void setBaseMessages(boolean isActiveBookingMessages, ArrayList<String> list)
	{
		mBaseMessages.clear();
		
		for (String item : list) 
		{
			mBaseMessages.add(item);
		}
		
		mActiveBooking = isActiveBookingMessages;
		
		if (mActiveBooking)
		{
			mHomeButton.setVisibility(View.GONE);
		}
		else
		{
			mHomeButton.setVisibility(View.VISIBLE);
		}
		
		show(LIST);
	}
	
	@Override
	public void stop() 
	{
		// Like onBackPressed, stop() calls setDisableShowMeterTimer(false) before the base stop.
		if (Service() != null)
    		Service().setDisableShowMeterTimer(false);
		
		super.stop();
	}

	@Override
	public void onDestroy() 
	{
		// Teardown empties the adapter, detaches the list and button listeners and drops the
		// references before the base onDestroy.
		mListContainer = null;
		mCustomMessageContainer = null;
		
		if (mBaseMessages != null)
		{
			mBaseMessages.clear();
		}
		mBaseMessages = null;
		
		if (mBaseMessagesView != null)
		{
			mBaseMessagesView.setAdapter(null);
			mBaseMessagesView.setOnItemClickListener(null);
		}
		mBaseMessagesView = null;
		
		mMessagesTextView = null;
		
		if (mHomeButton != null)
		{
			mHomeButton.setOnClickListener(null);
		}
		mHomeButton = null;
		
		if (mAddButton != null)
		{
			mAddButton.setOnClickListener(null);
		}
		mAddButton = null;
		
		if (mAddSendButton != null)
		{
			mAddSendButton.setOnClickListener(null);
		}
		mAddSendButton = null;
		
		if (mBackButton != null)
		{
			mBackButton.setOnClickListener(null);
		}
		mBackButton = null;
		
		super.onDestroy();
	}
}
