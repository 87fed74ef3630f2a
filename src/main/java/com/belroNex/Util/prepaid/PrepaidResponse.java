/*
 * Holds the outcome of one prepaid request. The check flag is fixed at construction, and the
 * result and the remaining fields are set by PrepaidManager; numbers stay 0 and the code stays
 * null until set.
 */
package com.belroNex.Util.prepaid;

public class PrepaidResponse {

    private boolean mResult;
    private String mAppCode;
    private double mAmount;
    private double mBalance;
    /**
     * Decides whether the request goes to the check endpoint or the save endpoint.
     */
    private final boolean mCheck;
    private int mRides;

    public PrepaidResponse(boolean check) {
        mCheck = check;
    }

    public boolean isCheck() { return mCheck; }
    public void setResult(boolean value) { mResult = value; }
    public boolean getResult() { return mResult; }
    public String getAppCode() { return mAppCode; }
    public double getAmount() { return mAmount; }
    public double getBalance() { return mBalance; }
    public void setAppCode(String appCode) { mAppCode = appCode; }
    public void setAmount(double amount) { mAmount = amount; }
    public void setBalance(double balance) { mBalance = balance; }
    public void setRides(int rides) { mRides = rides; }
    public int getRides() { return mRides; }
}
