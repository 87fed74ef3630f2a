package com.belroNex.Util.promises;

import java.util.ArrayList;
import java.util.List;

/**
 * An IPromise settled once by resolve or reject. Callbacks registered after it settled run at once,
 * on the caller's thread; the others run on the thread that settles it, in the order registered.
 */
public class Promise<D, F> implements IPromise<D, F> {

    private State mState = State.PENDING;
    private D mResolved;
    private F mRejected;
    private final List<DoneCallback<D>> mDoneCallbacks = new ArrayList<DoneCallback<D>>();
    private final List<FailCallback<F>> mFailCallbacks = new ArrayList<FailCallback<F>>();
    private final List<AlwaysCallback<D, F>> mAlwaysCallbacks = new ArrayList<AlwaysCallback<D, F>>();

    @Override
    public synchronized State getState() {
        return mState;
    }

    @Override
    public IPromise<D, F> then(DoneCallback<D> callback) {
        synchronized (this) {
            if (mState == State.PENDING) {
                mDoneCallbacks.add(callback);
                return this;
            }
        }
        if (mState == State.RESOLVED)
            callback.onDone(mResolved);
        return this;
    }

    @Override
    public IPromise<D, F> fail(FailCallback<F> callback) {
        synchronized (this) {
            if (mState == State.PENDING) {
                mFailCallbacks.add(callback);
                return this;
            }
        }
        if (mState == State.REJECTED)
            callback.onFail(mRejected);
        return this;
    }

    @Override
    public IPromise<D, F> always(AlwaysCallback<D, F> callback) {
        synchronized (this) {
            if (mState == State.PENDING) {
                mAlwaysCallbacks.add(callback);
                return this;
            }
        }
        callback.onAlways(mState, mResolved, mRejected);
        return this;
    }

    /**
     * Does nothing once the promise is settled.
     */
    public void resolve(D result) {
        List<DoneCallback<D>> done;
        List<AlwaysCallback<D, F>> always;
        synchronized (this) {
            if (mState != State.PENDING)
                return;
            mResolved = result;
            mState = State.RESOLVED;
            done = new ArrayList<DoneCallback<D>>(mDoneCallbacks);
            always = new ArrayList<AlwaysCallback<D, F>>(mAlwaysCallbacks);
            clearCallbacks();
        }
        for (DoneCallback<D> callback : done)
            callback.onDone(result);
        for (AlwaysCallback<D, F> callback : always)
            callback.onAlways(State.RESOLVED, result, null);
    }

    /**
     * Does nothing once the promise is settled.
     */
    public void reject(F reason) {
        List<FailCallback<F>> fail;
        List<AlwaysCallback<D, F>> always;
        synchronized (this) {
            if (mState != State.PENDING)
                return;
            mRejected = reason;
            mState = State.REJECTED;
            fail = new ArrayList<FailCallback<F>>(mFailCallbacks);
            always = new ArrayList<AlwaysCallback<D, F>>(mAlwaysCallbacks);
            clearCallbacks();
        }
        for (FailCallback<F> callback : fail)
            callback.onFail(reason);
        for (AlwaysCallback<D, F> callback : always)
            callback.onAlways(State.REJECTED, null, reason);
    }

    private void clearCallbacks() {
        mDoneCallbacks.clear();
        mFailCallbacks.clear();
        mAlwaysCallbacks.clear();
    }
}
