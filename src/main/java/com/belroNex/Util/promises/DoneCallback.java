/*
 * Callback handed the resolved value when a promise succeeds.
 */
package com.belroNex.Util.promises;

public interface DoneCallback<D> {
    void onDone(D result);
}
