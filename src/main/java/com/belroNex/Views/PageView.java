/*
 * A base FrameLayout for pages. It holds its parent weakly, runs the subclass's onInitialize at
 * most once, inflates a layout into itself and looks up child views. onDestroy releases the
 * parent, after which Parent returns null.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public abstract class PageView<P> extends FrameLayout {

	protected abstract void onInitialize();
	abstract void show();
	
	private View mActualView;
	private WeakReference<P> mParent;
	private boolean mInitilized;
	
	public PageView(final Context context, final P parent) {
		super(context);
		
		mParent = new WeakReference<P>(parent);		
	}
	
	public void initialize() {
		// The flag is set only after onInitialize returns, so later initialize calls do nothing.
		if (!mInitilized) {
			this.setForegroundGravity(Gravity.TOP);
			onInitialize();
			mInitilized = true;
		}
	}

	protected void setContentView(int id) {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// With attachToRoot true the inflater returns the root, this layout. findView reads
		// mActualView, so setContentView must run before it.
		mActualView = inflater.inflate(id, this, true);
	}

	protected View findView(int id) {
		View view = mActualView.findViewById(id);
		// If the inflated view has no match, this layout's own lookup is tried as well.
		if (view == null)
			view = findViewById(id);

		return view;
	}
	
	public void onDestroy() {
		if (mParent != null)
			mParent.clear();
		mParent = null;
		
		mActualView = null;
	}
	
	public P Parent() {
		return mParent != null ? mParent.get() : null;
	}
}
