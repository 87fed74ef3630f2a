/*
 * Frames and exchanges JSON commands with a Clover payment terminal over the base ClientProtocol
 * connection. Every message in either direction is a 4-byte big-endian length followed by that
 * many bytes of JSON text. Incoming frames are read by receiveCommand, parsed in processCommand
 * and dispatched by their "cmd" value to the ICloverCommandListener. Outgoing calls such as
 * changeState, onChangeMeter, location or sendFile each build a JSONObject, wrap it in a
 * CloverCommand and queue it through the addCommand overloads. Queued commands never wait for a
 * confirmation.
 */
package com.belroNex.Util.PIM.Clover;

import android.location.Location;

import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.GPSPoint;
import com.belroNex.API.PaymentType;
import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandConfirmation;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.PIM.belroNexPaymentData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client Clover protocol implementation, some commands are received from server (command listener) and some are to send to server
 */
public class CloverProtocol extends ClientProtocol {

    /**
     * Receives every recognised incoming command; it may be null, in which case processCommand
     * parses messages but dispatches nothing.
     */
    private final ICloverCommandListener mCommandListener;

    public CloverProtocol(ICloverCommandListener commandListener) {
        mCommandListener = commandListener;
    }

    @Override
    protected Command keepAlive() {
        try {
            // The JSON literal is fixed, so null is returned only if this text fails to parse.
            return new CloverCommand(new JSONObject("{\"cmd\" : \"ping\"}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected byte[] receiveCommand() throws IOException {
        // The header is read in a loop because read may return fewer than the requested bytes; a
        // zero count just retries, and a negative count means the stream ended mid-header.
        byte[] header = new byte[4];
        int from = 0, count;
        do {
            count = read(header, from, 4 - from);
            if (count < 0) {
                throw new IOException("End of stream");
            }
            if (count > 0) {
                from += count;
            }
        } while (from < 4);

        // ByteBuffer reads big-endian by default, so header bytes 00 00 01 2C give a body length
        // of 300.
        int length = ByteBuffer.wrap(header).getInt();
        if (length < 0) {
            throw new IOException("Invalid command length: " + length);
        }
        // The initial capacity is capped so that a large declared length does not allocate its
        // whole buffer up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        // Reads at most 8192 bytes per pass and never past the declared length; a 20000-byte body
        // arrives as chunks of at most 8192, 8192 and 3616 bytes, and a length of 0 returns an
        // empty array.
        while (length > 0) {
            count = read(chunk, 0, Math.min(chunk.length, length));
            if (count < 0) {
                throw new IOException("End of stream");
            }
            if (count > 0) {
                out.write(chunk, 0, count);
                length -= count;
            }
        }

        return out.toByteArray();
    }

    @Override
    protected void sendCommand(byte[] bytes) throws IOException {
        // Mirrors receiveCommand's framing: a 5-byte body becomes 9 bytes on the wire, starting 00
        // 00 00 05.
        ByteBuffer b = ByteBuffer.allocate(bytes.length + 4);
        b.putInt(bytes.length);
        b.put(bytes);
        byte[] buf = b.array();
        write(buf, 0, buf.length);
    }

    @Override
    protected void processCommand(byte[] bytes) {
        try {
            // The bytes are decoded with the platform default charset, matching
            // CloverCommand.getBytes.
            JSONObject json = new JSONObject(new String(bytes));
            // Messages without "cmd", or with an unrecognised value, are ignored; names are
            // matched case-insensitively. A parse error is printed and the message is dropped.
            if (json.has("cmd")) {
                String cmd = json.getString("cmd");
                if (cmd.equalsIgnoreCase("payment_data")) {
                    if (mCommandListener != null)
                        mCommandListener.payment(getPaymentData(json));
                } else if (cmd.equalsIgnoreCase("file")) {
                    if (mCommandListener != null) {
                        mCommandListener.file(json.has("name") ? json.getString("name") : null, json.has("extra") ? json.getString("extra") : null);
                    }
                } else if (cmd.equalsIgnoreCase("route")) {
                    if (mCommandListener != null) {
                        mCommandListener.route();
                    }
                } else if (cmd.equalsIgnoreCase("request")) {
                    // A request without "type" is ignored, as is an email missing either key and a
                    // get without "key"; "value" is optional and passed as null.
                    if (mCommandListener != null && json.has("type")) {
                        mCommandListener.request(json.getString("type"));
                    }
                } else if (cmd.equalsIgnoreCase("panic")) {
                    if (mCommandListener != null) {
                        mCommandListener.panic();
                    }
                } else if (cmd.equalsIgnoreCase("email")) {
                    if (mCommandListener != null && json.has("email") && json.has("payment_id")) {
                        mCommandListener.email(json.getInt("payment_id"), json.getString("email"));
                    }
                } else if (cmd.equalsIgnoreCase("get")) {
                    if (mCommandListener != null && json.has("key")) {
                        mCommandListener.get(json.getString("key"), json.has("value") ? json.getString("value") : null);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each missing key falls back to a default: 0 for ids and amounts, "" for order_id, CASH for
     * payment_type and null for card, auth and email fields. A value of the wrong type throws and
     * the method returns null.
     */
    private belroNexPaymentData getPaymentData(JSONObject json) {
        belroNexPaymentData data = new belroNexPaymentData();
        try {
            data.ID = json.has("id") ? json.getInt("id") : 0;
            data.RequestID = json.has("request_id") ? json.getInt("request_id") : 0;
            data.PaymentID = json.has("payment_id") ? json.getInt("payment_id") : 0;
            data.OrderID = json.has("order_id") ? json.getString("order_id") : "";
            data.PaymentDate = json.has("payment_date") ? json.getLong("payment_date") : 0L;
            data.PaymentType = json.has("payment_type") ? PaymentType.valueOfValue(json.getString("payment_type")) : PaymentType.CASH;
            data.Surcharge = json.has("surcharge") ? json.getDouble("surcharge") : 0.0;
            data.Total = json.has("total") ? json.getDouble("total") : 0.0;
            data.Tip = json.has("tip") ? json.getDouble("tip") : 0.0;
            data.CardNumber = json.has("card_number") ? json.getString("card_number") : null;
            data.CardExpiryMonth = json.has("card_month") ? json.getString("card_month") : null;
            data.CardExpiryYear = json.has("card_year") ? json.getString("card_year") : null;
            data.CardAuthCode = json.has("auth_code") ? json.getString("auth_code") : null;
            data.Email = json.has("email") ? json.getString("email") : null;
            // The rating is read as a double and truncated, so 4.7 becomes 4.
            data.DriverRating = (int) (json.has("driver_rating") ? json.getDouble("driver_rating") : 0.0);
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void sendFileFailed(CommandFile inputFile) {
        try {
            JSONObject json = new JSONObject();
            json.put("_file", 0);
            json.put("name", inputFile.getName());
            json.put("extra", inputFile.getExtra());
            addCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendFileCommand(FileClientConnection c, byte[] bytes) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(bytes.length + 4);
        b.putInt(bytes.length);
        b.put(bytes);
        byte[] buf = b.array();
        c.write(buf, 0, buf.length);
    }

    public void settings() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "settings");
            // Control and meter commands are queued with stamp 0, while gps, route and file
            // notices get the current time.
            addCommand(json, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void printLastReceipt(Booking booking) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "print");
            json.put("price", booking.getPayment().getPrice());
            json.put("extras", booking.getPayment().getExtras());
            json.put("extras_details", booking.getExtrasJSON());
            json.put("tolls", booking.getPayment().getTolls());
            json.put("passengers", booking.getPayment().getPassengers());
            json.put("waiting", booking.getPayment().getWaiting());
            json.put("waiting_price", booking.getPayment().getWaitingPrice());
            // With distance units "KM" a 5000 m booking reports mileage 5.0; any other unit uses
            // the second factor, giving about 3.107.
            double distanceCorrectionRatio =
                    ClientConfig.getInstance().getDistanceUnits().compareToIgnoreCase("KM") == 0 ? 0.001 : 0.000621371192;
            json.put("mileage", booking.getDistance() * distanceCorrectionRatio);     // converting meters to configured distance units
            json.put("charged_mileage", booking.getPayment().getDistance());
            json.put("meters", booking.getDistance());
            json.put("email", booking.getUser() != null ? booking.getUser().getEmail() : "");
            // The booking's stored type is normalised through PaymentType and sent as its value; a
            // null type is sent as CASH.
            json.put("payment_type", booking.getPaymentType() != null ? PaymentType.valueOfValue(booking.getPaymentType()).getValue() : PaymentType.CASH.getValue());
            json.put("id", booking.getID());
            json.put("request_id", booking.getRequestId());
            json.put("payment_id", booking.getPayment().getID());
            json.put("tariff", booking.getPayment().getTariff() == null ? "" : booking.getPayment().getTariff().getName());
            // Contact and close dates are multiplied by 1000 before sending, so 1500 becomes
            // 1500000.
            json.put("start", booking.getContactDate() * 1000L);
            json.put("end", booking.getCloseDate() * 1000L);
            addCommand(json, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void set(String key, String value) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "set");
            json.put("key", key);
            json.put("value", value);
            addCommand(json, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void get(String key) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "get");
            json.put("key", key);
            addCommand(json, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "clear");
            addCommand(json, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * These overloads fill in the defaults: no file, and the current time when no stamp is given.
     */
    private void addCommand(JSONObject json) {
        addCommand(json, null, System.currentTimeMillis());
    }

    private void addCommand(JSONObject json, long stamp) {
        addCommand(json, null, stamp);
    }

    private void addCommand(JSONObject json, CommandFile file) {
        addCommand(json, file, System.currentTimeMillis());
    }

    private void addCommand(JSONObject json, CommandFile file, long stamp) {
        addCommand(new CloverCommand(json, file, stamp));
    }

    public void changeState(belroNexMeterState state, int requestId) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "state");
            json.put("state", state.getValue());
            // The "id" key is added only for positive request ids, so 0 or a negative id sends the
            // state alone.
            if (requestId > 0) {
                json.put("id", requestId);
            }
            addCommand(json, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same fields as printLastReceipt, plus surcharge, taken from the live meter data,
     * under cmd "data".
     */
    public void onChangeMeter(FareCalculator.belroNexMeterData data) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "data");
            json.put("price", data.getPrice());
            json.put("extras", data.getExtras());
            json.put("extras_details", data.getBookingExtrasJSON());
            json.put("tolls", data.getTolls());
            json.put("surcharge", data.getSurcharge());
            json.put("passengers", data.getPassengers());
            json.put("waiting", data.getWaiting());
            json.put("waiting_price", data.getWaitingPrice());
            json.put("mileage", data.getMileage());
            json.put("charged_mileage", data.getChargedMileage());
            json.put("meters", data.getMeters());
            json.put("email", data.getEmail());
            json.put("payment_type", data.getPaymentType() != null ? data.getPaymentType().getValue() : PaymentType.CASH.getValue());
            json.put("id", data.getID());
            json.put("request_id", data.getRequestID());
            json.put("payment_id", data.getPaymentID());
            json.put("tariff", data.getTariff() == null ? "" : data.getTariff());
            json.put("start", data.getStart());
            json.put("end", data.getEnd());
            addCommand(json, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key in credentials is copied into the message next to "cmd"; null credentials send a
     * bare login.
     */
    public void login(JSONObject credentials) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "login");
            if (credentials != null) {
                Iterator<String> i = credentials.keys();
                if (i != null) {
                    while (i.hasNext()) {
                        String key = i.next();
                        json.put(key, credentials.get(key));
                    }
                }
            }
            addCommand(json, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logout() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "logout");
            addCommand(json, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void location(Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "gps");
            json.put("lat", location.getLatitude());
            json.put("lng", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
            json.put("speed", location.getSpeed());
            json.put("time", location.getTime());
            json.put("bearing", location.getBearing());
            json.put("provider", location.getProvider());
            json.put("altitude", location.getAltitude());
            addCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs the announcing JSON with a CommandFile that holds the local path, so the base protocol
     * can send the file contents after the notice. Name and extra are omitted from the JSON when
     * null.
     */
    public void sendFile(String name, String extra, long fileId, String title, String path) {
        try {
            JSONObject json = new JSONObject();
            json.put("_file", fileId);
            if (name != null) {
                json.put("name", name);
            }
            if (extra != null) {
                json.put("extra", extra);
            }
            json.put("file_name", title);
            addCommand(json, new CommandFile(path, name, extra, title));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void route(GPSPoint[] locations) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "route");
            JSONArray ll = new JSONArray();
            // Each point becomes a [latitude, longitude] pair, so two points give [[a, b], [c, d]]
            // and an empty array sends "route": [].
            for (GPSPoint loc : locations) {
                JSONArray l = new JSONArray();
                l.put(loc.getLatitude());
                l.put(loc.getLongitude());
                ll.put(l);
            }
            json.put("route", ll);
            addCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean requiresRead() {
        return true;
    }

    @Override
    public boolean requiresSend() {
        return true;
    }

    @Override
    public boolean requiresSendFile() {
        return true;
    }

    /**
     * Wraps one outgoing JSONObject; its bytes are the object's JSON text, and no incoming reply
     * is ever treated as its confirmation.
     */
    static class CloverCommand extends Command<JSONObject> {

        public CloverCommand(JSONObject json) {
            super(json);
        }

        public CloverCommand(JSONObject json, long stamp) {
            super(json, stamp);
        }

        public CloverCommand(JSONObject json, CommandFile inputFile, long stamp) {
            super(json, inputFile, stamp);
        }

        @Override
        public byte[] getBytes() {
            // Uses the platform default charset, matching the decoding in processCommand.
            return mData.toString().getBytes();
        }

        @Override
        public CommandConfirmation isConfirmationCommand(byte[] bytes) {
            return CommandConfirmation.NO;
        }

        @Override
        public boolean willWaitConfirmation() {
            return false;
        }
    }

}
