/*
 * Declares a prepaid-card check or charge for an amount and passenger count, with the result
 * delivered asynchronously to a callback.
 */
package com.belroNex.Util.prepaid;

import com.belroNex.CardReader.CardData;
import com.belroNex.Util.ObjectRunnable;

public interface IPrepaid {

    void prepaidCard(boolean check, double amount, int passengers, CardData data, final ObjectRunnable<PrepaidResponse> callback);

}
