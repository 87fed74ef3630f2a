/*
 * Presents a Yelo Bluetooth connection as a meter manager that only reports connection status and
 * remembers the device it connected to. initialize must run before connect or disconnect: it reads
 * the saved address, fetches the shared connection service, registers this object as its
 * connection and status listener, and seeds the status. Connection callbacks then update the
 * status and save the address. The capability queries (data, fixed fare, signature, last fare,
 * extras) return false, and the fare, tariff, signature, receipt and enable or disable calls do
 * nothing.
 */
package com.belroNex.Util.Meter.Yelo;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Devices.Yelo.YeloBluetoothConnectionService;
import com.belroNex.Util.Meter.MeterType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;

public class belroNexMeterManagerInstance extends belroNexMeterManager implements IConnectionServiceListener, IYeloMeterStatusListener
{
    private final static String TAG = "belroNexMeterManagerInstance";

    private YeloBluetoothConnectionService mConnection;

    /**
     * The saved address is keyed by getName(), so it is always looked up under "STATUS
     * CONTROLLER"; the current connection state is converted at once so the status is right even
     * if no callback fires.
     */
    @Override
    public void initialize(MeterType meterType)
    {
        // get settings
        String address = belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName());
        // get connection
        mConnection = YeloBluetoothConnectionService.getInstance(getContext(), address, getName(), ClientConfig.getInstance().getMeterFilter());
        // setup settings
        mConnection.addConnectionListener(this);
        mConnection.setMeterStatusListener(this);
        // status
        setStatus(belroNexMeterConnectionStatus.from(mConnection.getConnectionState()));
    }

    @Override
    protected void connect()
    {
        // Null until initialize has run, so start and stop calls made earlier do nothing.
        if (mConnection != null)
        {
            mConnection.start();
        }
    }

    @Override
    protected void disconnect(Runnable completion)
    {
        if (mConnection != null)
        {
            mConnection.stop();
        }
        // The completion runs on the calling thread right after stop is requested, not when the
        // link has actually closed.
        if (completion != null)
        {
            completion.run();
        }
    }

    @Override
    public void onConnected()
    {
        onStatus(belroNexMeterConnectionStatus.CONNECTED);
        if (mConnection != null)
        {
            // Saves the connected device's ID as the address under this manager's name, so the
            // next initialize asks the service for the same device.
            belroNexDriverPreference.getInstance(getContext()).setMeterAddress(mConnection.getID(), getName());
        }
    }

    @Override
    public String getName()
    {
        // Also serves as the preference key for the saved meter address.
        return "STATUS CONTROLLER";
    }

    @Override
    public void extrasChanged(BookingExtra[] extras)
    {

    }

    @Override
    public boolean isProvidingData()
    {
        return false;
    }

    @Override
    public boolean supportsFixedFare()
    {
        return false;
    }

    @Override
    public void setFixedFareInternal(double fixedFare)
    {
    }

    @Override
    public boolean supportsSignature()
    {
        return false;
    }

    @Override
    public void setTariff(String tariff)
    {
    }

    @Override
    public void requestSignatureInternal(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired)
    {

    }

    @Override
    public boolean isRequestLastFare()
    {
        return false;
    }

    @Override
    public void printLastReceipt()
    {

    }

    @Override
    public void recallLastFare()
    {

    }

    @Override
    public boolean supportsExtras()
    {
        return false;
    }

    @Override
    public void onRequestState()
    {
    }

    @Override
    public void disableMeter()
    {
    }

    @Override
    public void enableMeter()
    {
    }

    /**
     * No CONNECTING status is reported, so the status stays at its last value until the link
     * connects or drops.
     */
    @Override
    public void onConnecting()
    {

    }

    @Override
    public void onDisconnected()
    {
        onStatus(belroNexMeterConnectionStatus.DISCONNECTED);
    }
}
