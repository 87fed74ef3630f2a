/*
 * Bridges a Verifeye sensor on a USB serial link to the driver app: init opens the connection with
 * a VerifeyeProtocol that calls back into this object. Each event the protocol decodes becomes a
 * sensorEvent string tagged with the last GPS fix and the active request. Each heartbeat, event or
 * acknowledgement restarts a delayed runnable on a private HandlerThread. Panic requests, whether
 * from the protocol or from a modem-status change on the USB client, share one two-minute
 * throttle. init must run before the callbacks, since they use mContext and mConnection.
 */
package com.belroNex.Util.Sensors.Verifeye;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Devices.Connection.USBClient;
import com.belroNex.Util.Devices.Connection.USBConnectionService;
import com.belroNex.Util.USBSerial.Driver.framework.EventRunnable;
import com.belroNex.Util.USBSerial.SerialCommunicator;
import com.belroNex.Util.WeakRunnable;

public class Verifeye implements IConnectionServiceListener,IVerifeyeCommandListener {
	
	
    private static final String TAG = "Verifeye";
    
    /**
     * Delay in ms before the heartbeat runnable fires; startHeartbeatTimeout picks the 2000 ms
     * value while the activity reports a booking.
     */
    private static final int HEARTBEAT_TIMEOUT = 10000;
    private static final int HEARTBEAT_TIMEOUT_BOOKED = 2000;
    private static Verifeye mInsance = null;
    private ConnectionService<VerifeyeProtocol> mConnection;
    
    /**
     * Built during field initialization, so getPostLooper starts the HandlerThread before the
     * constructor body runs, and every posted runnable runs on that thread.
     */
    private Handler mHandler = new Handler(getPostLooper());
	
    private belroNexActivity mContext;

    private Runnable mHeartbeatTimeout = new WeakRunnable<Verifeye>(
    this) {
        public void run() {
        	
        }
    };
    
    private boolean mInitialized = false;

    private HandlerThread mHandlerThread;
    
    /**
     * Lazily creates the shared instance; after clearInstance the next call builds a fresh one
     * with a new HandlerThread.
     */
    public static Verifeye getInsance() {
    	if (mInsance == null) {
    		mInsance = new Verifeye();
    	}
    	return mInsance;
    }
    public static void clearInstance() {
    	if (mInsance != null) {
    		mInsance.onDestroy();
    		mInsance = null;
    	}
    }
    private Verifeye() {
    	
    }
    /**
     * Creates and starts the thread only once per instance; getLooper waits until the started
     * thread has a looper.
     */
    public Looper getPostLooper() {
    	if (mHandlerThread == null) {
    		mHandlerThread = new HandlerThread("belroNexMeterManager");
    		mHandlerThread.start();
	        
    	}
        return mHandlerThread.getLooper();
    }

    private void disconnect() {
        mConnection.stop();
    }
    
    /**
     * Removing the pending runnable first keeps one heartbeat deadline queued, so each call pushes
     * the deadline out instead of adding another.
     */
    private void startHeartbeatTimeout() {
        if (mHeartbeatTimeout != null) {
            mHandler.removeCallbacks(mHeartbeatTimeout);
        }

        mHandler.postDelayed(mHeartbeatTimeout,
                (mContext.isBooked() ? HEARTBEAT_TIMEOUT_BOOKED : HEARTBEAT_TIMEOUT));
    }

    /**
     * Detaches the USB event callback before stopping the link so modem-status events stop
     * reaching this object; exceptions from quitting the thread are ignored.
     */
    private void onDestroy() {
    	if (mConnection != null) {
    		if (USBClient.class.isInstance(mConnection.getClient())) {
    			((USBClient)mConnection.getClient()).setEventNotification((byte)0,null);
    		}
    		mConnection.stop();
    	}
    	mConnection = null;
    	if (mHandlerThread != null) {
    		try {
    			mHandlerThread.quit();
    		} catch (Exception e) {
    		}
    	}
    	mHandlerThread = null;
    }

    
    public void init(belroNexActivity ctx) {
    	
    	mContext = ctx;
    	
    	mConnection = new USBConnectionService(ctx, null,
    			"VERIFYE",4800,8,1,0,false,true,new VerifeyeProtocol(this),true);
        // Registered before start so that connection callbacks raised after start reach this
        // object.
        mConnection.addConnectionListener(this);

        mConnection.start();
    	
    }
	@Override
	public void onConnecting() {
		
		
	}

	private boolean mConnected;
	@Override
	public void onConnected() {
		
		mConnected = true;
		// Stores the connection ID under the VERIFEYE key each time a link comes up.
		belroNexDriverPreference.getInstance(mContext).setSensoridentifier("VERIFEYE", mConnection.getID());
		
		belroNexDriverPreference.getInstance(mContext).getSensoridentifier("VERIFEYE");
    	
		// Sends the 0x60 start command, then arms the heartbeat deadline.
		mConnection.getProtocol().init();
		startHeartbeatTimeout();
		if (USBClient.class.isInstance(mConnection.getClient())) {
			((USBClient)mConnection.getClient()).setEventNotification(SerialCommunicator.FT_EVENT_MODEM_STATUS,new EventRunnable(){
				@Override
				public void run(int eventType, int status) {
					// A nonzero modem status raises a panic unless one was raised in the last
					// 120000 ms (1000*60*2), the same window panic() uses through mLastPanic.
					if (status != 0 && System.currentTimeMillis() - Verifeye.this.mLastPanic > 1000*60*2) {
						Verifeye.this.mLastPanic = System.currentTimeMillis();
						Verifeye.this.mContext.API().panic(true,0,null);
					}

				}} );
		}
		
	}

	@Override
	public void onDisconnected() {
		mConnected = false;
		if (USBClient.class.isInstance(mConnection.getClient())) {
			((USBClient)mConnection.getClient()).setEventNotification((byte)0,null);
		}
		// Reports the link loss as event ')' with on_off 0; timeout reports the matching 1 when
		// traffic resumes.
		addEvent(')',0,System.currentTimeMillis());
		
	}
	private long mLastPanic;
	@Override
	public void addEvent(char event_type, int on_off, long event_time) {
		// Fields are event code minus 32, on_off, time, latitude, longitude, request id and place;
		// e.g. event 0x21 on at time t with no GPS fix starts 1_1_t_0.000000_0.000000, and ')'
		// gives code 9.
		Location l=mContext.GPS().getLastLocation();
		mContext.API().sensorEvent("VERIFEYE",
				String.format("%d_%d_%d_%f_%f_%d_%d", (event_type-32),on_off,event_time,(l!=null)?l.getLatitude():0,(l!=null)?l.getLongitude():0,
						mContext.getActiveRequestId(),
						mContext.getActiveRequestPlace()), 0, null);
		
	}
	@Override
	public void panic() {
		// Skips the panic if the last one, from here or from the modem-status callback, was under
		// two minutes ago.
		if (System.currentTimeMillis() - mLastPanic > 1000*60*2) {
			
			mLastPanic = System.currentTimeMillis();
			mContext.API().panic(true,0,null);
		}

		
	}
	@Override
	public void timeout() {
		// Any protocol traffic after a disconnect flips mConnected back and reports ')' with
		// on_off 1 once, before re-arming the deadline.
		if (!mConnected) {
			mConnected = true;
			addEvent(')',1,System.currentTimeMillis());
		}
		startHeartbeatTimeout();
		
	}

		
		

}
