/*
 * Callback receiving a settled promise's state plus its resolved and rejected values.
 */
package com.belroNex.Util.promises;

public interface AlwaysCallback<D, F> {
    void onAlways(State state, D resolved, F rejected);
}
