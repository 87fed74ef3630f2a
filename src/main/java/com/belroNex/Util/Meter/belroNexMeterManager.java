/*
 * Base class for a taxi meter plugin. The static initialize loads a provider-specific subclass by
 * reflection and keeps it as the single instance. That instance runs connection status under a
 * lock and passes payments, running data and state changes to MeterEventsQueue, handing itself
 * over as the runner. Through the onMeter* methods it then updates cached values and notifies two
 * static listener queues: mListeners are kept, while mCallListeners are registered by requestState
 * and drained by the next payment, state change, running data or error. Subclasses supply connect,
 * disconnect, onRequestState and the fixed-fare and signature hooks.
 */
package com.belroNex.Util.Meter;

import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Type;
import com.belroNex.CardReader.CardData;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PluginManager;
import com.belroNex.Util.prepaid.IPrepaid;
import com.belroNex.Util.prepaid.PrepaidManager;
import com.belroNex.Util.prepaid.PrepaidResponse;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public abstract class belroNexMeterManager implements IMeterManager,
		IMeterPaymentQueueRunner, IMeterStateQueueRunner,
		IMeterRunningDataQueueRunner , IPrepaid {
	
	/**
	 * Set only by initialize and cleared by clearInstance.
	 */
	private static belroNexMeterManager mInstance;
	private String mProvider;
	/**
	 * Static, so the listeners outlive clearInstance. Once clearListeners nulls these queues,
	 * nothing in this class recreates them, and every add and notify path skips them.
	 */
	private static Queue<IMeterListener> mListeners = new ConcurrentLinkedQueue<IMeterListener>();
	/**
	 * One-shot listeners: each is called at most once, by whichever event arrives first after
	 * requestState.
	 */
	private static Queue<IMeterListener> mCallListeners = new ConcurrentLinkedQueue<IMeterListener>();
	private belroNexMeterConnectionStatus mStatus = belroNexMeterConnectionStatus.DISCONNECTED;
	private belroNexMeterState mState = belroNexMeterState.DISABLED;
	private belroNexMeterData mData = new belroNexMeterData();
	protected belroNexActivity mContext;
	private HandlerThread mHandlerThread;
	private Type mType;
	/**
	 * The last payment received. While set, it shadows mData in getData, until a VACANT to HIRED
	 * change or clearData.
	 */
	private belroNexMeterData mPaymentData;
	/**
	 * The last fare forwarded to the subclass. clearData resets it to 0, so a fare of 0 right
	 * after a clear is not forwarded.
	 */
	private double mFixedFare;
	private String mAccountRef;

	public static belroNexMeterManager getInstance() {
		return mInstance;
	}

	public static void clearInstance() {
		if (mInstance != null)
			mInstance.destroy();
		mInstance = null;
	}

	/**
	 * Disconnects without a callback, quits the looper thread and drops the lock and context.
	 * clearInstance nulls the reference right after this.
	 */
	private void destroy() {
		disconnect(null);
		if (mHandlerThread != null)
			try {
				mHandlerThread.quit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		mHandlerThread = null;
		mLock = null;
		mContext = null;

	}

	public static void initialize(belroNexActivity activity, String provider,
			MeterType type) {
		try{
		// The provider must ship a class at this exact name, e.g. provider "x" loads
		// com.belroNex.Util.Meter.x.belroNexMeterManagerInstance. Load failures are only printed and
		// leave mInstance unchanged.
		String name = "com.belroNex.Util.Meter." + provider + ".belroNexMeterManagerInstance";
		 mInstance = (belroNexMeterManager) PluginManager
				 .getInstance(activity).loadClass(provider,name).newInstance();
		 mInstance.setProvider(provider);
		 // The provider is set before onInitialize, so subclass setup can already read
		 // getProvider.
		 mInstance.onInitialize(activity,type);
		}
		 catch (Exception e)	 { 
			 e.printStackTrace();
		}
	}
	
	
	protected void onInitialize(belroNexActivity context,MeterType type) {
		mContext = context;
		initialize(type);
	}

	/**
	 * Starts one HandlerThread on first use; later calls reuse its looper until destroy quits it.
	 */
	public Looper getPostLooper() {
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread("belroNexMeterManager");
			mHandlerThread.start();
		}
		return mHandlerThread.getLooper();
	}

	/**
	 * Guards the status check and change in retry, start and setStatus. onStatus itself takes no
	 * lock.
	 */
	private ReentrantLock mLock = new ReentrantLock();

	/**
	 * Forcing DISCONNECTED first lets the guard in start pass, so a reconnect happens even from
	 * CONNECTED or CONNECTING.
	 */
	public void retry() {
		try {
			mLock.lock();
			onStatus(belroNexMeterConnectionStatus.DISCONNECTED);
		} finally {
			mLock.unlock();
		}
		start();
	}

	@Override
	public void start() {
		try {
			mLock.lock();
			// A second start while CONNECTING returns here without calling connect again.
			if (mStatus != belroNexMeterConnectionStatus.DISCONNECTED)
				return;
			onStatus(belroNexMeterConnectionStatus.CONNECTING);
		} finally {
			mLock.unlock();
		}
		// Called after unlocking, so the lock covers only the status change and not the connection
		// work.
		connect();
	}

	abstract protected void connect();

	abstract protected void disconnect(Runnable callback);

	protected void setProvider(String provider) {
		mProvider = provider;
	}

	public String getProvider() {
		return mProvider;
	}

	public abstract String getName();

	public belroNexMeterConnectionStatus getStatus() {
		return mStatus;
	}

	public belroNexMeterState getState() {
		return mState;
	}

	public static void addListener(IMeterListener listener) {
		// The contains check keeps a listener from being registered, and so notified, twice.
		if (mListeners != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public static void clearListeners() {
		if (mListeners != null)
			mListeners.clear();
		mListeners = null;
		if (mCallListeners != null)
			mCallListeners.clear();
		mCallListeners = null;
	}

	public static void removeListener(IMeterListener listener) {
		if (mListeners != null)
			mListeners.remove(listener);
	}

	protected void setStatus(belroNexMeterConnectionStatus status) {
		try {
			mLock.lock();
			onStatus(status);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Notifies only persistent listeners; one-shot listeners wait for data, state or error events.
	 */
	public void onStatus(belroNexMeterConnectionStatus status) {
		mStatus = status;
		System.out.println("METER STATUS"+status.toString());
		
		if (mListeners != null) {
			for (IMeterListener listener : mListeners)
				listener.statusChanged(status);
		}
	}

	/**
	 * Not applied directly: the payment reaches onMeterPayment only via the event queue, and is
	 * dropped if no queue exists.
	 */
	public void onPayment(belroNexMeterData data) {
		if (MeterEventsQueue.getInstance() != null)
			MeterEventsQueue.getInstance().addPayment(this, data);
	}
	
	public void onData(belroNexMeterData data) {
		onRunningData(data);
	}
	
	public void onRunningData(belroNexMeterData data) {
		if (MeterEventsQueue.getInstance() != null)
			MeterEventsQueue.getInstance().addRunningData(this, data);
	}


	public void onError(belroNexMeterError error) {
		System.out.println("METER ERROR"+error.toString());

		if (mCallListeners != null) {
			// Copying and then clearing calls each one-shot listener once. The second clear also
			// removes any listener that an error callback re-registered through requestState.
			List<IMeterListener> names = new LinkedList<IMeterListener>(mCallListeners);
			mCallListeners.clear();
			for (IMeterListener listener : names) {
				listener.error(error);
			}
			mCallListeners.clear();
		}
		if (mListeners != null) {
			for (IMeterListener listener : mListeners)
				listener.error(error);
		}
	}

	public boolean isEnabled() {
		return mState != belroNexMeterState.DISABLED;
	}

	public void onStateChanged(belroNexMeterState state) {
		if (MeterEventsQueue.getInstance() != null)
			MeterEventsQueue.getInstance().addState(this, state);
	}

	public void onPanic(PanicType panic) {
		if (mListeners != null) {
			for (IMeterListener listener : mListeners)
				listener.panic(panic);
		}

	}

	public void stop(Runnable callback) {
		disconnect(callback);

	}

	/**
	 * After a payment, callers see the payment data rather than running data until the next hire.
	 */
	public belroNexMeterData getData() {
		return mPaymentData != null ? mPaymentData : mData;
	}

	/**
	 * The listener is queued before onRequestState, so a reply sent synchronously by the subclass
	 * still reaches it.
	 */
	public void requestState(IMeterListener listener) {
		if (listener != null && mCallListeners != null) {
			mCallListeners.add(listener);
		}
		onRequestState();
	}

	abstract protected void onRequestState();

	public belroNexActivity getContext() {
		if(mContext == null)
			return null;
		return mContext;
	}

	protected void runOnUiThread(Runnable runnable) {
		if (mContext != null) {
			mContext.runOnUiThread(runnable);
		}
	}

	@Override
	public void onMeterPayment(belroNexMeterData data) {
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("EXECUTING DATA ");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");		
		// Stored before notifying, so listeners that call getData see this payment.
		mPaymentData = data;
		if (mCallListeners != null) {
			List<IMeterListener> names = new LinkedList<IMeterListener>(mCallListeners);
			mCallListeners.clear();
			for (IMeterListener listener : names) {
				listener.meterPayment(data);
			}
			mCallListeners.clear();
		}
		if (mListeners != null)
			for (IMeterListener listener : mListeners)
				listener.meterPayment(data);
	}
	
	@Override
	public void onMeterStateChanged(belroNexMeterState state) {
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("EXECUTING STATE "+state.name());
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		// Only a real change notifies anyone. A repeated state, for example VACANT reported while
		// already VACANT, calls no listener and only calls release on the event queue.
		if (mState != state) {
			// Only this transition clears payment data. For example, PAYMENT to VACANT keeps it,
			// so getData still returns the last payment while vacant.
			if(state == belroNexMeterState.HIRED && mState == belroNexMeterState.VACANT){
				mPaymentData = null;//release payment data
			}
			mState = state;
			if (mCallListeners != null) {
				List<IMeterListener> names = new LinkedList<IMeterListener>(mCallListeners);
				mCallListeners.clear();
				for (IMeterListener listener : names)
					listener.stateChanged(state);
			}
			if (mListeners != null)
				for (IMeterListener listener : mListeners)
					listener.stateChanged(state);
		}
		else
			if(MeterEventsQueue.getInstance()!=null){
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				System.out.println("RELEASING SAME STATE");
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				MeterEventsQueue.getInstance().release();
			}
	}
	
	@Override
	public void onMeterRunningData(belroNexMeterData data) {
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("EXECUTING RUNNING DATA ");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");			
		// A null value stores empty data, but listeners still receive the original, possibly null,
		// value.
		mData = data == null ? new belroNexMeterData() : data;
		if (mCallListeners != null) {
			List<IMeterListener> names = new LinkedList<IMeterListener>(
					mCallListeners);
			mCallListeners.clear();
			for (IMeterListener listener : names){
				// Each call is wrapped so that one failing listener does not stop the rest.
				// Payment and state dispatch have no such guard.
				try {
					listener.meterRunningData(data);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			mCallListeners.clear();
		}
		if (mListeners != null)
			for (IMeterListener listener : mListeners)
				try {
					listener.meterRunningData(data);
				}catch (Exception e){
					e.printStackTrace();
				}	
	}
	
	public boolean isProvidingData() {
		return true;
	}

	/**
	 * Resets the per-trip values but leaves the connection status untouched. The state becomes
	 * NOT_AVAILABLE only when not connected; a connected meter keeps its reported state.
	 */
	public void clearData() {
		mFixedFare = 0;
		mAccountRef = null;
		mPaymentData = null;
		mData = new belroNexMeterData();
		if (mStatus != belroNexMeterConnectionStatus.CONNECTED)
			mState = belroNexMeterState.NOT_AVAILABLE;
	}
	
	public void setAccount(Type account) {
		mType = account;
	}
	
	public Type getAccount() {
		return mType;
	}

	/**
	 * Capability defaults: no status control, state changes refused and no hired fixed fare.
	 * Subclasses override these as needed.
	 */
	@Override
	public boolean canControlStatus() {
		return false;
	}

	@Override
	public boolean changeState(belroNexMeterState newState) {
		return false;
	}

	public boolean supported() {
		return true;
	}

	@Override
	public boolean supportsHiredFixedFare() {
		return false;
	}

	@Override
	public void setFixedFare(double fare) {
		// Exact comparison: setFixedFare(12.5) twice calls setFixedFareInternal once.
		if(mFixedFare != fare){
			mFixedFare = fare;
			setFixedFareInternal(fare);
		}
		
	}

	@Override
	public boolean isSignatureDisabled() {
		// Kept in the driver preferences rather than per meter instance.
		return belroNexDriverPreference.getInstance().getSignatureDisabled();
	}

	@Override
	public void setSignatureDisabled(boolean disable) {
		belroNexDriverPreference.getInstance().setSignatureDisabled(disable);
		
	}

	@Override
	public void requestSignature(int accountId,String accountRef,String paymentType,AccountField[] accountFields,boolean signatureRequired) {
		// Contents are compared. Resetting to null in clearData lets the same
		// account be forwarded again.
		if(!TextUtils.equals(mAccountRef, accountRef)){
			mAccountRef = accountRef;
			requestSignatureInternal(accountId,accountRef,paymentType,accountFields,signatureRequired);
		}
		
	}
	
	abstract protected void setFixedFareInternal(double fare) ;
	
	abstract protected void requestSignatureInternal(int accountId,String accountRef,String paymentType,AccountField[] accountFields,boolean signatureRequired) ;

	@Override
	public void prepaidCard(boolean check,double amount, int passengers,CardData cardData,ObjectRunnable<PrepaidResponse> callback) {
		// Prepaid card handling is delegated entirely to PrepaidManager.
		PrepaidManager.getInstance().prepaidCard(check, amount, passengers, cardData, callback);
	}


}
