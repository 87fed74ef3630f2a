/*
 * Administrator login screen with a policy pane and a login form for company id, password and
 * host. The agree button swaps the policy pane for the form, and the exit button stops the
 * application. Login() validates the first two fields, then the private Login overload calls
 * AdminLogin with a loader title and a callback that moves the reply onto the UI thread and into
 * LoginResponse. LoginResponse hides the loader, then shows the server's error, or starts the logo
 * download and authentication, or shows a generic failure dialog. The login button stays disabled
 * from the tap until validation fails or a response arrives.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;

public class AdminLoginView extends belroNexBaseView
{
	
	public AdminLoginView(Context context, belroNexActivity service) 
	{
		super(context, service);
	}

	/**
	 * The agree handler hides mPlolicyContainer and shows mLoginContainer; nothing in this class
	 * reverses that swap.
	 */
	private LinearLayout mLoginContainer, mPlolicyContainer;
	private EditText mCompanyIdEditText, mPasswordEditText, mHostEditText;
	private Button mLoginButton, mAgreeButton, mExitButton;
	
	private WebView mView;
	
	/**
	 * Last company id and password passed to the private Login overload, kept in public fields and
	 * cleared in onDestroy.
	 */
	public String mCompanyId;
	public String mPassword;
	

	@Override
	public void onInitialize() 
	{
		this.setContentView(R.layout.admin_login);
		
		mLoginContainer = (LinearLayout)findView(R.id.admin_login_content);
		mPlolicyContainer = (LinearLayout)findView(R.id.admin_login_policy);
		
		mCompanyIdEditText  = (EditText)findView(R.id.admin_login_companyid);
		mPasswordEditText = (EditText)findView(R.id.admin_login_password);

		mHostEditText = (EditText)findView(R.id.admin_login_host);

		mLoginButton = (Button)findView(R.id.admin_login_button);
		// Handlers reach this view through View() on the wrapper they were built with, instead of
		// capturing it directly.
		mLoginButton.setOnClickListener(new WeakOnClickListener<AdminLoginView>(this) 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				View().Login();
			}
		});
		

		mAgreeButton = (Button)findView(R.id.admin_login_policy_agree_button);
		mAgreeButton.setOnClickListener(new WeakOnClickListener<AdminLoginView>(this) 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				View().mPlolicyContainer.setVisibility(android.view.View.GONE);
				View().mLoginContainer.setVisibility(android.view.View.VISIBLE);
			}
		});
		
		mExitButton = (Button)findView(R.id.admin_login_policy_exit_button);
		mExitButton.setOnClickListener(new WeakOnClickListener<AdminLoginView>(this) 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				View().Service().stopApplication(false);
			}
		});

        
	}
	
	protected void Login()
	{
		// Disabled before validating so a second tap cannot start another request; it is
		// re-enabled either here on a validation error or in each branch of LoginResponse.
		mLoginButton.setEnabled(false);

        boolean errorFlag = validate();

        if (errorFlag)
        {
        	mLoginButton.setEnabled(true);
            return;
        }

        String companyId = mCompanyIdEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();
        // The host is trimmed but not checked by validate().
        String host = mHostEditText.getText().toString().trim();
        
        Login(host, companyId, password);

	}

	/**
     * validate the fields associated to login 
     * @return true if any errors otherwise false
     */	
	private boolean validate()
    {
        // Both fields are checked even when the first fails, so each empty field gets its own
        // error marker; e.g. a blank id and a password of "  " set two errors and return true.
        boolean errorFlag = false;
        String companyId = mCompanyIdEditText.getText().toString().trim();
        if (companyId ==null || companyId.length() == 0)
        {
            mCompanyIdEditText.setError(Service().getString(R.string.admin_login_companyid_error));
            errorFlag = true;
        }

        String password = mPasswordEditText.getText().toString().trim();
        if (password == null ||password.length() == 0)
        {
            mPasswordEditText.setError(Service().getString(R.string.admin_login_password_error));
            errorFlag = true;
        }

        return errorFlag;
    }
	
	
	private void Login(String host, String companyId, String password) 
	{
		mCompanyId = companyId;
		mPassword = password;

		// The keyboard is hidden for both inputs before the request starts.
		Service().hideKeybord(mCompanyIdEditText);
		Service().hideKeybord(mPasswordEditText);
		
		Service().API().AdminLogin(host, companyId, password, R.string.loader_default_title, 
				new WeakResponseRunnable<Driverauth, AdminLoginView>(this) 
				{
			        @Override
			        public void run(final APIResponse<Driverauth> data)
			        {
			          // The reply is posted to the UI thread before LoginResponse touches any
			          // views; nothing is posted when Service() is null.
			          if (mParent.get().Service() != null)
			          {
			        	  mParent.get().Service().runOnUiThread(new WeakRunnable<AdminLoginView>(mParent.get(), data) 
			        	  {
			                  @Override
			                  public void run() 
			                  {
			                	  // mData holds the response given to the WeakRunnable constructor
			                	  // and is cast back to its typed form.
			                	  APIResponse<Driverauth> mData1 = (APIResponse<Driverauth>)mData;
			                	  mParent.get().LoginResponse(mData1);
			                  }
			        	  });
			          }
			        }
				});
	}
	
	protected void LoginResponse(APIResponse<Driverauth> response)
    {
        Service().hideLoader();
        // Branch order matters: an explicit action failure comes first, then a request success
        // with a payload, and anything else, including a null response, falls to the generic
        // dialog.
        if (response != null && !response.getActionSuccess())
        {
            if (mLoginButton != null) 
            			mLoginButton.setEnabled(true); 
            
            // The server's description is shown only when it is non-empty; otherwise the button is
            // re-enabled and no dialog appears.
            if (response.getActionErrorDescription() != null && response.getActionErrorDescription().length() > 0 && Service() != null)
            {
                new AlertDialog.Builder(Service())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.login_failed_title)
        		    	.setMessage(response.getActionErrorDescription())
        		    	.setPositiveButton(R.string.login_message_ok_button, null)
        		    	.show();
            }
        }
        else if ( response != null  && response.getResponse() != null && response.getRequestSuccess() )
        {     	
        	// On success the logo download is started with a null argument, and
        	// ensureAuthentication(true) is called after the button is re-enabled.
        	Service().downloadLogo(null);
        	
        	if (mLoginButton != null)
                mLoginButton.setEnabled(true);
        	
        	Service().ensureAuthentication(true);
        }
        else  
        {
        	if (mLoginButton != null) 
                mLoginButton.setEnabled(true);
            
            new AlertDialog.Builder(Service())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.login_failed_title)
        	    	.setMessage(R.string.login_failed_message)
        	    	.setPositiveButton(R.string.login_message_ok_button, null)
        	    	.show();
        }
    }
	
	@Override
    public void onDestroy()
    {     
        // Clears the stored credentials and detaches the login listener before the base teardown.
        mCompanyId = mPassword = null;
    	
        if (mLoginButton != null) 
        	mLoginButton.setOnClickListener(null);
        mLoginButton = null;
        
       
        mCompanyIdEditText = mPasswordEditText  = null;

        super.onDestroy();
    }
}
