/*
 * Callback handed the rejection value when a promise fails.
 */
package com.belroNex.Util.promises;

public interface FailCallback<F> {
    void onFail(F result);
}
