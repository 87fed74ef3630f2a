/*
 * Wraps a platform AlertDialog in a chainable builder whose setters return this, print and swallow
 * any exception, and mostly do nothing when no dialog exists. The dialog lives in a static field,
 * so every instance shares one. Constructing a new wrapper first closes whatever dialog is showing
 * and then replaces it, and close(), dismiss() and show() all act on that shared dialog. Callers
 * set the title, message or HTML view and the buttons, then call show().
 */
package com.belroNex.Widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroNex.DriverMC.R;

public class belroNexAlertDialog {
	TextView textView;
	Context mContext;
	/**
	 * Shared across all instances; it is null after close() until the next constructor runs, and
	 * every null-checked setter then does nothing.
	 */
	static AlertDialog mDialog;

	public belroNexAlertDialog(Context mContext) {
		try {
			this.mContext = mContext;
			close();
			mDialog=new AlertDialog.Builder(mContext).create();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses the shared dialog only if it is showing, then clears the field even when dismiss
	 * threw, so a later show() returns null until a new wrapper is built.
	 */
	public static void close() {
		try {
			if (mDialog!=null && mDialog.isShowing()) {
				System.out.println("CLOSING ALERT DIALOG");
				mDialog.dismiss();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		mDialog=null;
	}

	public belroNexAlertDialog setTitle(int titleId) {
		return setTitle(mContext.getText(titleId));
	}

	public belroNexAlertDialog setTitle(CharSequence title) {
		try {
			if (mDialog!=null) mDialog.setTitle(title);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public belroNexAlertDialog setIcon(int iconId) {
		try {
			if (mDialog!=null) mDialog.setIcon(iconId);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public belroNexAlertDialog setIcon(Drawable icon) {
		try {
			mDialog.setIcon(icon);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public belroNexAlertDialog setMessage(int messageId) {
		return setMessage(mContext.getText(messageId));
	}

	public belroNexAlertDialog setMessage(CharSequence message) {
		try {
			if (mDialog!=null) mDialog.setMessage(message);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	public belroNexAlertDialog setHtmlMessage(String html) {
		// Inflates the layout without a parent, takes its TextView and detaches it, because a view
		// that still has a parent cannot be set as the dialog's content view; the TextView is kept
		// in a field for setMovementMethod.
		textView=(TextView) LayoutInflater.from(mContext).inflate(R.layout.custom_view_note_to_driver, null).findViewById(R.id.text_view_note_to_driver);
		((ViewGroup)textView.getParent()).removeView(textView);
		textView.setText(Html.fromHtml(html));
		if (mDialog!=null) mDialog.setView(textView);
		return this;
	}

	/**
	 * Call only after setHtmlMessage, since textView is null until then; this makes links in the
	 * HTML text clickable.
	 */
	public void setMovementMethod() {
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public belroNexAlertDialog setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
		return setPositiveButton(mContext.getText(textId), listener);
	}

	public belroNexAlertDialog setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
		try {
			if (text!=null) {
				// Below API 17 the positive text goes to setButton2 and otherwise to setButton;
				// setNegativeButton uses the opposite pair, so the two never share a slot.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) mDialog.setButton2(text, listener);
				else mDialog.setButton(text, listener);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public belroNexAlertDialog setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
		return setNegativeButton(mContext.getText(textId), listener);
	}

	public belroNexAlertDialog setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
		try {
			if (mDialog!=null && text!=null) {
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) mDialog.setButton(text, listener);
				else mDialog.setButton2(text, listener);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public belroNexAlertDialog setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
		return setNeutralButton(mContext.getText(textId), listener);
	}

	public belroNexAlertDialog setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
		try {
			if (mDialog!=null && text!=null) mDialog.setButton3(text, listener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Returns the shared dialog, which is null if close() ran after construction, or null when
	 * show() threw.
	 */
	public AlertDialog show() {
		try {
			if (mDialog!=null) mDialog.show();
			return mDialog;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void dismiss() {
		try {
			if (mDialog!=null) mDialog.dismiss();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public belroNexAlertDialog setCancelable(boolean cancelable) {
		try {
			if (mDialog!=null) mDialog.setCancelable(cancelable);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
}
