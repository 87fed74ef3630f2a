/*
 * Abstract callback that holds its owner only through a weak reference, plus an optional data
 * object, and receives a comment string through setComment.
 */
package com.belroNex.Util;

import java.lang.ref.WeakReference;

public abstract class CommentRunnable<P> {
		protected WeakReference<P> mParent;
		protected Object mData;
		
		public CommentRunnable(P parent){
			mParent = new WeakReference<P>(parent);
		}
		
		public CommentRunnable(P parent, Object data){
			this(parent);
			mData = data;
		}
		
		/**
		 * Finalization drops the owner reference and the data.
		 */
		@Override
		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}
		
		private void clear(){
			if (mParent != null)
				mParent.clear();
			mParent = null;
			mData = null;
		}
		
		public abstract void setComment(String comment);
}
