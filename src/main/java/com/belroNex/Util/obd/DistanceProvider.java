/*
 * Supplies distance and speed from a vehicle's OBD adapter over Bluetooth. start opens the
 * connection. Once connected, the adapter address is saved and the protocol is reset; the reset
 * reply triggers onConfigured, which sends the first speed request. Each speed reply arrives in
 * speed(), which requests the next one, so readings form a continuous poll. Speed multiplied by
 * elapsed time becomes the distance passed to setMovment, and a failed speed command marks the
 * provider unavailable.
 */
package com.belroNex.Util.obd;

import android.content.ContextWrapper;

import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.BluetoothConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Meter.MeterCalibration;

import java.util.UUID;

import org.json.JSONObject;

public class DistanceProvider extends com.belroNex.Util.DistanceProvider implements IOBDCommandListener, IConnectionServiceListener, IOBDDevice {

    private static final UUID OBD_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final ContextWrapper mContext;
    private ConnectionService<OBDProtocol> mConnection;

    private boolean mIsMoving = false;
    private int mLastSpeed;
    private boolean mAvailable = false;
    /**
     * System.nanoTime of the last speed reading that was acted on; the next accepted reading
     * covers the time since then.
     */
    long mLastSpeedRequest = 0;

    public static final long SPEED_BUFFER_TIME = 1000000L * 500; // 500 ms in NanoSeconds

    public DistanceProvider(ContextWrapper context) {
        mContext = context;

        ensureConnection();
    }

    private void ensureConnection() {
        // Built from the saved adapter address, which onConnected updates after each successful
        // connection, so a rebuilt connection reuses the last device that worked.
        mConnection = new BluetoothConnectionService<>(mContext, belroNexDriverPreference.getInstance().getOBDAddress(),
                "ODB 2", OBD_UUID, new OBDProtocol(this), null, 0);

        mConnection.addConnectionListener(this);
    }

    @Override
    public void start() {
        super.start();
        startOBD();
    }

    private void startOBD() {
        // Only starts from DISCONNECTED, so repeated start calls don't restart a connection
        // already in progress.
        if (mConnection != null && mConnection.getConnectionState() == ConnectionState.DISCONNECTED) {
            mConnection.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void destroy() {
        ConnectionService connection = mConnection;

        if (connection != null) {
            connection.stop();
        }
    }

    @Override
    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onConnected() {
        if (mConnection != null) {
            belroNexDriverPreference.getInstance().setOBDAddress(((BluetoothConnectionService) mConnection).getID());
        }
        this.mAvailable = true;
        // Resets the adapter; onConfigured then fires on the reset reply and begins the speed
        // polling.
        config();
        onProviderAvailable(0);
    }

    private void config() {
        if (mConnection != null) {
            OBDProtocol protocol = mConnection.getProtocol();
            protocol.config();
        }
    }

    @Override
    public void onDisconnected() {
        this.mAvailable = false;
        onProviderUnavailable(0);
    }

    @Override
    public void speed(int kmh) {
        long dt = System.nanoTime(); // In nano seconds
        long time = dt - mLastSpeedRequest; // time change

        if (mConnection != null) {
            // The next reading is requested on every reply, including those throttled below, so
            // polling continues as long as replies keep coming.
            mConnection.getProtocol().requestSpeed();
        }

        //Limit act to the buffer time or when the speed has changed only
        if (kmh != mLastSpeed || time >= SPEED_BUFFER_TIME) {

            mLastSpeedRequest = dt; //Request received
            mLastSpeed = kmh; //Requested speed

            boolean wasAvailable = mAvailable;
            mAvailable = true;

            if (!wasAvailable) onProviderAvailable(0);

            mIsMoving = kmh > OBD_MAX_NO_MOVEMENT_SPEED;

            // time is the nanoseconds since the last accepted reading, so 36 km/h over 500 ms (5e8
            // ns) gives 36 × 5e8 / 3.6e9 = 5 m, and 36 × 0.277778 gives 10 m/s. Readings skipped
            // by the throttle are not lost, because their time is folded into the next accepted
            // one.
            float m = kmh * time;
            setMovment(MeterCalibration.calibrateDistance(m / 3600000000.000F),
                    MeterCalibration.calibrateSpeed(kmh * 0.277778F), null);
        }
    }

    @Override
    public void speedTimeout() {
        mAvailable = false;
        onProviderUnavailable(0);
    }

    @Override
    public void onConfigured() {
        if (mConnection != null) {
            // Sets the time base so the first accepted reading is measured from configuration
            // rather than from zero.
            mLastSpeedRequest = System.nanoTime();
            mConnection.getProtocol().requestSpeed();
        }
    }

    @Override
    public boolean isOBD(int arg) {
        return true;
    }

    @Override
    public boolean isMoving() {
        return mIsMoving;
    }

    @Override
    public void loadState(JSONObject object) {
        try {
            mLastSpeedRequest = object.has("lsr") ? object.getLong("lsr") : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveState(JSONObject object) {
        try {
            System.out.println("Saving last time");
            object.put("lsr", mLastSpeedRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public ConnectionService getConnectionService() {
        return mConnection;
    }

    @Override
    public void clearConncetionService() {
        // Rebuilds the connection from scratch and restarts it only if the provider was started,
        // so a stopped provider stays idle.
        if (mConnection != null) {
            mConnection.stop();
            mConnection = null;
        }

        ensureConnection();

        if (isStarted()) {
            startOBD();
        }
    }
}
