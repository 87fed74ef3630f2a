package com.belroNex.domain.payment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The payment's totals: what is due, and how an amount already paid comes off it. */
public class PaymentDetailTest {

    @Test
    public void aPartPaymentComesOffEachPartInProportionAndTheFareTakesTheRemainder() {
        // half of 14.00 paid: tip, tolls and extras are halved; the fare is what is left
        PaymentDetail half = new PaymentDetail(1000, 0, 100, 200, 100, 0, 700, null);
        assertEquals(700, half.getTotal());
        assertEquals(100, half.getTip());
        assertEquals(50, half.getTolls());
        assertEquals(50, half.getExtras());
        assertEquals(500, half.getFare());
        assertEquals("the grand total stays what was due", 14.00, half.getGrandTotal(), 1e-9);

        // shares that do not divide evenly: the parts are cut down to whole pence, the fare
        // still makes the total exactly what is left to pay
        PaymentDetail third = new PaymentDetail(667, 0, 333, 0, 0, 0, 500, null);
        assertEquals(167, third.getTolls());
        assertEquals(333, third.getFare());
        assertEquals(500, third.getTotal());

        // all paid: nothing is left of any part
        PaymentDetail all = new PaymentDetail(1000, 50, 100, 200, 100, 25, 1475, null);
        assertEquals(0, all.getTotal());
        assertEquals(0, all.getFare());
        assertEquals(0, all.getTip());
        assertEquals(0, all.getServiceCharge());
    }
}
