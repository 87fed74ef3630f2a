/*
 * Callbacks a Verifone protocol delivers to its PIM: completed payment data, prepaid card checks
 * answered through a callback, and loss of the terminal's heartbeat.
 */
package com.belroNex.Util.PIM.Verifone;

import com.belroNex.CardReader.CardData;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.prepaid.PrepaidResponse;

public interface IVerifonePIMCommandListener {
    void payment(belroNexPaymentData paymentData);

    void prepaidCard(boolean check, double amount, int passengers, final CardData cardData, final ObjectRunnable<PrepaidResponse> callback);

    void heartbeatTimeout();
}
