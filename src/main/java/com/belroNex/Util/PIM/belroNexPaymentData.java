/*
 * Holds the result of one payment as public mutable fields filled in by a PIM worker.
 * PIMManager.onPayment may replace an ID of 0 with the active booking ID before listeners receive
 * it.
 */
package com.belroNex.Util.PIM;

import com.belroNex.API.PaymentType;

public class belroNexPaymentData
{
    public String Email;
    public int DriverRating;
    /**
     * A value of 0 means not set; onPayment then fills in the activity's active ID.
     */
    public int ID;
    public String CardSchema;
    public String CardNumber;
    public String CardExpiryMonth;
    public String CardExpiryYear;
    public String CardAuthCode;
    public String OrderID;
    public byte[] Signature;
    public PaymentType PaymentType;
    public long PaymentDate;
    public double Total;
    public double Surcharge;
    public double Tip;
    public int PaymentID;
    public int RequestID;
}
