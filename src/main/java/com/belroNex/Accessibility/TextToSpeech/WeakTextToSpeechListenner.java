/*
 * Speech-completion listener base that keeps its parent only weakly, plus optional extra data.
 * mParent.get() can return null once the parent is collected, and clear, also run from finalize,
 * sets mParent itself to null.
 */
package com.belroNex.Accessibility.TextToSpeech;

import java.lang.ref.WeakReference;

public abstract class WeakTextToSpeechListenner<P> implements ITextToSpeechListener {
    protected WeakReference<P> mParent;
    protected Object mData;

    public WeakTextToSpeechListenner(P parent) {
        mParent = new WeakReference<>(parent);
    }

    public WeakTextToSpeechListenner(P parent, Object data) {
        this(parent);
        mData = data;
    }

    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    public void clear() {
        if (mParent != null) {
            mParent.clear();
        }
        mParent = null;
        mData = null;
    }
}
