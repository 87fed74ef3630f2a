/*
 * Shows a web page in a WebView placed on the handbook layout, with back and home buttons.
 * show(url) prints the URL and loads it, and the custom client keeps followed links inside the
 * same WebView.
 */
package com.belroNex.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;

public class WebviewView extends belroNexBaseView {
	
	private WebView mView;
	
	private class MyWebViewClient extends WebViewClient {
	    
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Loading the URL here and returning true keeps tapped links in this WebView instead
	        // of handing them to another app.
	        view.loadUrl(url);
	        return true; 
	    }
	}
	
	public WebviewView(Context context, belroNexActivity service) {
		super(context, service);
	}
	
	@Override
	public void onInitialize() {
		setContentView(R.layout.handbook);
		mView = (WebView)findView(R.id.handbook_container);
		// A transparent background lets the layout's own background show behind the page.
		mView.setBackgroundColor(Color.TRANSPARENT);
		
		((Button)findView(R.id.handbook_back_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((Button)findView(R.id.handbook_home_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Service().showPreviousView(HomeView.class, WebviewView.class);
			}
		});
		
		mView.setWebViewClient(new MyWebViewClient());
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	public void show(String url) {
		System.out.println(url);
		// mView is assigned in onInitialize, so show must be called after initialization.
		mView.loadUrl(url);
    }
}
