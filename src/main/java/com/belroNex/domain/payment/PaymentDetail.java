/*
 * Holds a fare breakdown as integer hundredths and, when part has already been paid, rescales the
 * components to what remains. The constructor fixes grandTotal from the unscaled parts before any
 * reduction. getTotal sums the rescaled parts, so it equals grandTotal minus paid.
 */
package com.belroNex.domain.payment;

public class PaymentDetail {
    private int fare;
    private int waiting;
    private int tolls;
    private int tip;
    private int extras;
    private int serviceCharge;
    private int paid;
    private String extrasDetails;
    private final int grandTotal;

    public PaymentDetail(int fare, int waiting, int tolls, int tip,
                         int extras, int serviceCharge, int paid, String extrasDetails) {
        this.fare = fare;
        this.waiting = waiting;
        this.tolls = tolls;
        this.tip = tip;
        this.extras = extras;
        this.serviceCharge = serviceCharge;
        this.paid = paid;
        this.extrasDetails = extrasDetails;
        // Taken before the paid reduction, so it keeps the original total.
        grandTotal = fare + waiting + tip + extras + tolls + serviceCharge;

        if (paid != 0) {
            // Reduce each component by the share already paid; the fare takes the remainder
            final double valuePaid = ((paid * 1d) / grandTotal) * 1d;
            // The int cast truncates each paid share toward zero.
            this.tolls = tolls - (int) (tolls * valuePaid);
            this.tip = tip - (int) (tip * valuePaid);
            this.extras = extras - (int) (extras * valuePaid);
            this.waiting = waiting - (int) (waiting * valuePaid);
            this.serviceCharge = serviceCharge - (int) (serviceCharge * valuePaid);
            // Fare takes all truncation remainders, which keeps the component sum exactly
            // grandTotal minus paid.
            this.fare = grandTotal - paid - this.tolls - this.tip - this.waiting - this.extras - this.serviceCharge;
        }
    }

    public int getFare() {
        return fare;
    }

    public int getWaitingFare() {
        return waiting;
    }

    public int getServiceCharge() {
        return serviceCharge;
    }

    public int getTolls() {
        return tolls;
    }

    public int getTip() {
        return tip;
    }

    public int getExtras() {
        return extras;
    }

    /**
     * Sum of the components after any paid reduction, in the same hundredths as the inputs.
     */
    public int getTotal() {
        return fare + waiting + extras + tip + tolls + serviceCharge;
    }

    /**
     * Original total before payment, in whole units; for example, 1000 gives 10.0.
     */
    public double getGrandTotal() {
        return ((double) grandTotal) / (double) 100;
    }

    /**
     * Stored as given, not rescaled.
     */
    public int getPaid() {
        return paid;
    }

    public String getExtrasDetails() {
        return extrasDetails;
    }
}
