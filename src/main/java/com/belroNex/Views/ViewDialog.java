/*
 * Base for dialog-backed screens. The constructor creates a title-less Dialog on the activity,
 * lets the subclass build its content in onInitialize, and subscribes a font listener to
 * ThemeManager. The listener holds the dialog weakly, and on a font change it resizes every
 * TextView in the inflated tree by the given pixel offset. setContentView and findView dereference
 * mDialog, so subclasses can use them from onInitialize onwards.
 */
package com.belroNex.Views;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Util.IFontRunnable;
import com.belroNex.Util.ThemeManager;

import java.lang.ref.WeakReference;

public abstract class ViewDialog {
	
	protected WeakReference<belroNexActivity> mService;
	protected Dialog mDialog;
	private boolean mInitilized;
	private int mTheme;
	private View mView;
	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * initialize registers it.
	 */
	protected FontRunnable mFontRunnable = new FontRunnable(this);
	
	private static class FontRunnable implements IFontRunnable {
    	WeakReference<ViewDialog> mView;
    	public FontRunnable(ViewDialog view) {
			mView = new WeakReference<ViewDialog>(view);
		}
		@Override
		public void fontChanged(int fontOffset) {
			if (mView!=null && mView.get()!=null)
				mView.get().updateFont(fontOffset);
		}
    }
	
	protected abstract void onInitialize();
	
	public ViewDialog(belroNexActivity context) {
		mService = new WeakReference<belroNexActivity>(context);
		// onInitialize runs inside the base constructor, before subclass field initializers, so a
		// subclass field with its own initializer overwrites whatever onInitialize stored in it.
		initialize();
	}
	
	public belroNexActivity Service() {
		return mService == null ? null : mService.get();
	}
	
	private void initialize() {
		// The guard makes initialize run once; show calls it again without effect.
		if (!mInitilized) {
			mTheme = ThemeManager.getInstance().getTheme(Service());
			mInitilized = true;
			mDialog = new Dialog(Service());
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			onInitialize();
			ThemeManager.getInstance().addFontListener(mFontRunnable);
		}
	}

	public ViewDialog setCancelable(boolean cancelable) {
        if (mDialog!=null)
        	mDialog.setCancelable(cancelable);
        return this;
    }
	
	private void updateFont(int offset) {
		setFontRecursive(mView, offset);
	}
	
	public static void setFontRecursive(View view, int offset) {
		if (view instanceof TextView) {
			TextView tv = (TextView)view;
			// The offset is added to the current pixel size, so changes accumulate: a 30px text
			// given +2 twice ends at 34px.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + offset);
		}
		if(view instanceof ViewGroup) { 
			ViewGroup vg = (ViewGroup) view; 
			for(int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i) ;
				setFontRecursive(child, offset) ;
			}
		}
  	}

	public void show() {
		initialize();
		if (mDialog!=null)
			mDialog.show();
	}
	
	public void cancel() {
		// cancel also triggers the dialog's cancel listener, whereas close dismisses without it;
		// both do nothing when the dialog is not showing.
		if (mDialog!=null && mDialog.isShowing())
			mDialog.cancel();
	}
	
	public void close() {
		if (mDialog!=null && mDialog.isShowing())
			mDialog.dismiss();
	}

	protected void setContentView(int layoutResID) {
        // The inflated root is kept in mView because updateFont walks it from there.
        mView = mDialog.getLayoutInflater().inflate(layoutResID, null);
        mDialog.setContentView(mView);
    }
	
    protected View findView(int id) {
        return mDialog.findViewById(id);
    }
}
