/*
 * Rounds a price down to a whole number, so 2.9 gives 2.0.
 */
package com.belroNex.Util.pricing;

public class FloorPriceRounding implements IPriceRounding {

    @Override
    public double round(double x) {
        return Math.floor(x);
    }

}
