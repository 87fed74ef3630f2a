/*
 * Promise contract: query the state and attach done, fail and always callbacks, each returning the
 * promise for chaining.
 */
package com.belroNex.Util.promises;

public interface IPromise<D, F> {

    State getState();

    IPromise<D, F> then(DoneCallback<D> callback);

    IPromise<D, F> fail(FailCallback<F> callback);

    IPromise<D, F> always(AlwaysCallback<D, F> callback);
}
