/*
 * Lists the operations that a PIM payment device worker offers: signature settings, meter state
 * and extras, payment listeners, signature requests, GPS, last-fare recall and login or logout
 * with JSON settings. It also has capability queries for VIP, signature and settings support.
 * PIMManager is the abstract base that implements it.
 */
package com.belroNex.Util.PIM;

import android.location.Location;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.Util.Devices.Connection.ConnectionType;
import com.belroNex.Util.Meter.belroNexMeterState;

import org.json.JSONObject;

//PIM worker interface
public interface IPIM
{
    void setSignatureDisabled(boolean value);
    boolean isSignatureDisabled();
    /**
     * PIMManager.onInitialize calls this last, after the context is stored and the GPS listener is
     * registered.
     */
    void initialize(ConnectionType connectionType);
    void onChangeState(belroNexMeterState state);
    void extrasChanged(BookingExtra[] extras);

    void addPaymentListener(belroNexPaymentRunnable runnable);

    void requestSignature(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired);

    void gps(Location location);

    void recallLastFare();

    void login(JSONObject settings);

    void logout();

    boolean supportsVIP();

    boolean supportsSignature();

    boolean supportsSettings();
}
