package com.belroNex.Util.PIM;

// Callback receiving payment data
public interface belroNexPaymentRunnable
{
    /**
     * Invoked for each payment by PIMManager.onPayment, in registration order.
     */
    void payment(belroNexPaymentData paymentData);
}
