/*
 * Holds one option's image and text ints, a Runnable callback and an enabled flag that starts as
 * true. release, which finalize also runs, drops only the callback, after which getCallback
 * returns null.
 */
package com.belroNex.View.Data;

public class OptionItem {
	private int mImage;
	private Runnable mCallback;
	private int mText;
	private boolean mEnabled;

	public OptionItem(int image, int text, Runnable callback) {
		setImage(image);
		setText(text);
		setCallback(callback);
		mEnabled = true;
	}

	public void setImage(int image) {
		this.mImage = image;
	}

	public int getImage() {
		return mImage;
	}

	public void setCallback(Runnable callback) {
		this.mCallback = callback;
	}

	public Runnable getCallback() {
		return mCallback;
	}

	public void setText(int text) {
		this.mText = text;
	}

	public int getText() {
		return mText;
	}

	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

	public boolean getEnabled() {
		return mEnabled;
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	public void release() {
		mCallback = null;
	}
}
