/*
 * Callback that receives a payment type together with a status string.
 */
package com.belroNex.Util;

import com.belroNex.API.PaymentType;

public interface PaymentTypeRunnable
{
    public void run(PaymentType pt, String status);
}
