/*
 * Generic callback that takes one value of type T.
 */
package com.belroNex.Util;

public interface ObjectRunnable<T>
{
    public void run(T obj);
}
