/*
 * Sends prepaid-card checks and charges to the server for the current booking. A lazily created
 * singleton is bound to the activity by initialize, which must run before prepaidCard. prepaidCard
 * builds JSON extras from the card, the location and the passenger count, and wraps them with the
 * amount in a Transaction. It then selects a booking perm id, starting a street job first in check
 * mode when no request is active. makeTransaction uses the check flag to call checkTransaction or
 * saveTransaction, and transactionResponse fills the PrepaidResponse, runs the callback, and then
 * records the transaction or shows the error.
 */
package com.belroNex.Util.prepaid;

import android.location.Location;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.CardReader.CardData;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakObjectRunnable;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepaidManager implements IPrepaid {

    private static PrepaidManager mInstance;

    /**
     * Held weakly so the manager does not keep the activity alive; Service() returns null before
     * initialize or once the activity is collected.
     */
    private WeakReference<belroNexActivity> mService;

    public static PrepaidManager getInstance() {
        if (mInstance == null) mInstance = new PrepaidManager();
        return mInstance;
    }

    public void initialize(belroNexActivity service) {
        mService = new WeakReference<>(service);
    }

    public belroNexActivity Service() {
        return mService == null ? null : mService.get();
    }

    /**
     * The callback receives null rather than a response when check mode finds no activity, or when
     * there is no last active request; otherwise it receives the filled PrepaidResponse.
     */
    @Override
    public void prepaidCard(boolean check, double amount, int passengers, CardData data, final ObjectRunnable<PrepaidResponse> callback) {
        JSONObject params = getData(check, passengers, data);

        final Transaction transaction = new Transaction();
        transaction.setAmount(amount);
        transaction.setExtra(params);
        transaction.setSchema("mjm_program_belronex");

        final PrepaidResponse response = new PrepaidResponse(check);
        if(check) {
            if (Service() == null) {
                if (callback != null) callback.run(null);
                return;
            }

            // When no request is active, a street job is created and the transaction runs against
            // its booking, so this method returns before any result exists. When a request is
            // active, the charge path below is used.
            if (Service().getActiveRequest() == null) {
                // The transaction is handed to the runnable as its data and cast back inside run.
                Service().streetJob(true, new WeakObjectRunnable<PrepaidManager, Booking>(this, transaction) {
                    @Override
                    public void run(Booking booking) {
                        makeTransaction(booking.getPermId(), (Transaction) mData, response, callback);
                    }
                }, false);
                return;
            }
        }

        if (Service().getLastActiveRequest() == null) {
            if (callback != null) callback.run(null);
            return;
        }

        makeTransaction(Service().getLastActiveRequest().getPermId(), transaction, response, callback);
    }

    /**
     * Card is "" without card data, and track2 is added only when present. lat and lng are
     * strings, added only when a location is known. Expiry comes from the card when it has a year;
     * otherwise it is the current month and two-digit year in MMyy form.
     */
    private JSONObject getData(boolean check, int passengers, CardData data) {
        JSONObject object = new JSONObject();
        try {
            object.put("card", data == null ? "" : data.getCardNumber());
            if(data != null && data.getTrack2() != null)
                object.put("track2", data.getTrack2());
            object.put("passengers", passengers);
            Location loc = Service() == null ? null : Service().GPS().getLastLocation();
            if (loc != null) {
                object.put("lat", Double.toString(loc.getLatitude()));
                object.put("lng", Double.toString(loc.getLongitude()));
            }
            if(data != null && data.getExpiryYear() != null)
                object.put("expiry", data.getExpiryMonth() + data.getExpiryYear());
            else {
                DateFormat df = new SimpleDateFormat("MMyy");
                object.put("expiry", df.format(Calendar.getInstance().getTime()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The response's check flag, fixed at construction, chooses between the check and save
     * endpoints, and both reply into transactionResponse.
     */
    private void makeTransaction(String permId, Transaction transaction, final PrepaidResponse prepaidResponse, final ObjectRunnable<PrepaidResponse> callback) {
        if(prepaidResponse.isCheck()) {
            Service().API().checkTransaction(permId, transaction,
                    0,
                    new WeakResponseRunnable<Transaction, PrepaidManager>(this) {
                        @Override
                        public void run(APIResponse<Transaction> response) {
                            mParent.get().transactionResponse(response, prepaidResponse, callback);
                        }
                    });
        } else {
            Service().API().saveTransaction(permId, transaction,
                    0,
                    new WeakResponseRunnable<Transaction, PrepaidManager>(this) {
                        @Override
                        public void run(APIResponse<Transaction> response) {
                            mParent.get().transactionResponse(response, prepaidResponse, callback);
                        }
                    });
        }
    }

    /**
     * On success, balance and rides are set only when the reply has data and otherwise stay 0. The
     * callback runs before the transaction is recorded on the activity; on failure it runs before
     * the error is shown.
     */
    private void transactionResponse(APIResponse<Transaction> response, PrepaidResponse prepaidResponse, final ObjectRunnable<PrepaidResponse> callback) {
        if (response != null && response.succeded()) {
            prepaidResponse.setResult(true);
            prepaidResponse.setAppCode(response.getResponse().getAuthcode());
            prepaidResponse.setAmount(response.getResponse().getAmout());
            if(response.getResponse().getData() != null) {
                prepaidResponse.setBalance(response.getResponse().getData().getBalance());
                prepaidResponse.setRides(response.getResponse().getData().getRides());
            }

            if (callback != null)
                callback.run(prepaidResponse);

            if(Service() != null)
                Service().addTransaction(response.getResponse());

        } else {
            prepaidResponse.setResult(false);
            if (callback != null)
                callback.run(prepaidResponse);

            if(Service() != null)
                Service().showError(response);
        }
    }

}
