/*
 * Rounds to the nearest whole number with halves going up, so 2.5 gives 3.0.
 */
package com.belroNex.Util.pricing;

public class RoundPriceRounding implements IPriceRounding {

    @Override
    public double round(double x) {
        return Math.round(x);
    }

}
