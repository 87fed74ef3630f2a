/*
 * Rule for rounding a price, with ceil, floor and nearest-whole implementations.
 */
package com.belroNex.Util.pricing;

public interface IPriceRounding {
    public double round(double price);
}
