/*
 * Rounds a price up to the next whole number, so 2.1 gives 3.0.
 */
package com.belroNex.Util.pricing;

public class CeilPriceRounding implements IPriceRounding {

    @Override
    public double round(double x) {
        return Math.ceil(x);
    }

}
