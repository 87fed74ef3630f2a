/*
 * Registers a payment-terminal integration named "Curb" that accepts every PIMManager callback and
 * does nothing with it. No connection is made, no state is kept, and signature capture is reported
 * as unsupported, so callers see a terminal that stays silent.
 */
package com.belroNex.Util.PIM.Curb;

import android.location.Location;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.Util.Devices.Connection.ConnectionType;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.PIMManager;

import org.json.JSONObject;

public class CurbPIM extends PIMManager {
    @Override
    protected String getName() {
        return "Curb";
    }

    @Override
    public void onAvailable() {

    }

    @Override
    public void onUnavailable() {

    }

    @Override
    public void settings() {

    }

    @Override
    public void printLastReceipt(Booking booking) {

    }

    @Override
    public void login(JSONObject settings) {

    }

    @Override
    public void logout() {

    }

    @Override
    public void clear() {

    }


    /**
     * Nothing is built here, so the connect and disconnect calls that follow have nothing to act
     * on and no connection status is ever set.
     */
    @Override
    public void initialize(ConnectionType connectionType) {

    }

    @Override
    protected void connect(JSONObject settings) {

    }

    @Override
    protected void disconnect() {

    }

    @Override
    public void setMeter(belroNexMeterManager meter) {

    }

    @Override
    public void changeState(belroNexMeterState state) {

    }

    @Override
    public void extrasChanged(BookingExtra[] extras) {

    }

    @Override
    public void onChangeMeter(FareCalculator.belroNexMeterData meterData) {

    }

    @Override
    public void gps(Location location) {

    }

    /**
     * Returning false lets callers know not to send signature requests; requestSignature below
     * would ignore them anyway.
     */
    @Override
    public boolean supportsSignature() {
        return false;
    }

    @Override
    public void requestSignature(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired) {

    }

    @Override
    public void recallLastFare() {

    }

    @Override
    public void set(String field, String value) {

    }

    /**
     * The callback is never invoked, so a caller waiting on a value from this terminal gets no
     * answer.
     */
    @Override
    public void get(String field, final ObjectRunnable<String> callback) {

    }

}
