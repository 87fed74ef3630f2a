/*
 * Readiness callback base that holds its parent only through a weak reference, plus optional extra
 * data. It does not keep the parent strongly reachable while it waits. clear drops both
 * references, and finalize calls it.
 */
package com.belroNex.Accessibility.TextToSpeech;

import java.lang.ref.WeakReference;

public abstract class TextToSpeechReady<P> {
    protected WeakReference<P> mParent;
    protected Object mData;

    public TextToSpeechReady(P parent) {
        mParent = new WeakReference<>(parent);
    }

    public TextToSpeechReady(P parent,Object data) {
        this(parent);
        mData = data;
    }

    @Override
    protected void finalize()throws Throwable{
        clear();
        super.finalize();
    }

    public void clear() {
        if(mParent != null){
            mParent.clear();
        }
        mParent = null;
        mData = null;
    }

    public abstract void ready(ITextToSpeech ts);
}
