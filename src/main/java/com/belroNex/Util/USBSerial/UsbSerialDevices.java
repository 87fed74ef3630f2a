/*
 * Tracks attached USB serial devices through one lazily created shared instance. initialize must
 * come first: it sets up UsbAccessor and registers a broadcast receiver whose attach and detach
 * events go to the registered listeners. refreshDeviceList runs enumeration on a background thread
 * that keeps only FTDI devices and fetches each one's info through an asynchronous callback,
 * waiting on a semaphore before handling the next device. Listeners get a searching true and false
 * pair around each run. detroy nulls the lists and listeners and unregisters the receiver, and
 * clearInstance calls it and then drops the instance.
 */
package com.belroNex.Util.USBSerial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Util.Devices.IDeviceSelected;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.USBSerial.Driver.UsbVidList;
import com.belroNex.Util.USBSerial.Driver.usb.UsbAccessor;
import com.belroNex.Util.WeakObjectRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class UsbSerialDevices {

	private static final String TAG = UsbSerialDevices.class.getSimpleName();

	private static UsbSerialDevices mInstance;

	/**
	 * After clearInstance, the next call builds a fresh instance that needs initialize again.
	 */
	public static UsbSerialDevices getInstance(){
		if(mInstance == null){
			mInstance = new UsbSerialDevices();
		}
		return mInstance;
	}
	
	public static void clearInstance(){
		if(mInstance != null){
			mInstance.detroy();
			mInstance = null;
		}
	}


	/**
	 * Registration casts this to ContextWrapper, so the activity given to initialize must be one.
	 */
	private IActivityListener mContext;
	private List<UsbDevice> mEntries = new ArrayList<UsbDevice>();
	/**
	 * A null info result adds no row here, so indexes need not match mEntries.
	 */
	private List<String[]> mEntriesInfo = new ArrayList<String[]>();
	/**
	 * Copy-on-write lets listeners add or remove themselves while a notify loop is iterating.
	 */
	private List<IUSBSerialDevicesRunnable> mListeners = new CopyOnWriteArrayList<IUSBSerialDevicesRunnable>();
	/**
	 * Non-null while an enumeration runs; refreshDeviceList checks it to avoid starting a second
	 * thread.
	 */
	private EnumerateDevicesThread mRefreshList;
	
	public void initialize(belroNexActivity context) {
		mContext = context;
		UsbAccessor.INSTANCE.init(context);
		// One receiver is registered under two filters; onReceive tells the events apart by
		// action.
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		((ContextWrapper) mContext).registerReceiver(mUsbReceiver, filter);
		filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		((ContextWrapper) mContext).registerReceiver(mUsbReceiver, filter);

	}
	
	/**
	 * Returns the live list, emptied when a refresh starts, refilled when it ends, and null after
	 * detroy.
	 */
	public List<UsbDevice> getDevices(){
		return mEntries;
	}

	public List<String[]> getDevicesInfo(){
		return mEntriesInfo;
	}

	public void addActionListener(IUSBSerialDevicesRunnable me){
		if(!mListeners.contains(me)){
			mListeners.add(me);
		}
	}
	public void removeActionListner(IUSBSerialDevicesRunnable me){
		mListeners.remove(me);
	}


	/**
	 * Runs on the enumeration thread and blocks it for each FTDI device's callback in turn.
	 */
	private void EnumerateDevices(){

		// Cleared first, so readers see empty lists for the whole search.
		mEntries.clear();
		mEntriesInfo.clear();
		
		onDeviceSearching(true);

		final ArrayList<UsbDevice>	list = new ArrayList<UsbDevice>();
		final ArrayList<String[]>	listInfo = new ArrayList<String[]>();
		final UsbSerialDevices me = this;
		
		for(final UsbDevice dev : UsbAccessor.INSTANCE.manager().getDeviceList().values()){
			// Each device waits for its info callback before the next one is handled
			final Semaphore wait = new Semaphore(0);
			// For example, an Arduino at 0x2341 takes the else branch, which releases the permit
			// at once so acquire does not block.
			if (dev.getVendorId() == UsbVidList.FTDI.getVid()){
				list.add(dev);

				try {
					UsbAccessor.INSTANCE.getDeviceInfo(dev, new WeakObjectRunnable<UsbSerialDevices, String[]>(me){
						@Override
						public void run(String[] result){
							// A null result still leaves the device in list, just without an info
							// row.
							if(result != null)
								listInfo.add(result);
							wait.release();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Without this release, acquire would wait for a callback that may never run.
					wait.release();
				}	

			}
			else{
				wait.release();		
			}
			
			try {
				// An interrupt is swallowed and the loop moves to the next device.
				wait.acquire(1);
			} catch (InterruptedException e) {
			}
		}

		List<UsbDevice> entries = mEntries;
		List<String[]> entriesInfo = mEntriesInfo;
		// If detroy nulled the fields during the search, the results are dropped.
		if(entries != null && entriesInfo != null){
			entries.addAll(list);
			entriesInfo.addAll(listInfo);
		}
		// Cleared before the false notice, so a listener may start a new refresh from it.
		mRefreshList = null;
		onDeviceSearching(false);
		
		Log.d(TAG, "Done refreshing, "+list.size()+" entries found.");
	}

	/**
	 * Calls made while a search is running are ignored.
	 */
	public void refreshDeviceList() {
		if (mRefreshList == null) {
			mRefreshList = new EnumerateDevicesThread(this);
			mRefreshList.start();
		}
	}

	protected void onDeviceSearching(boolean flag){
		// detroy sets mListeners to null, so notices after it do nothing.
		if(mListeners != null){
			for(IUSBSerialDevicesRunnable listener : mListeners){
				if(listener != null){
					listener.deviceSearching(flag);	
				}
			}
		}
	}
	
	protected void onDeviceAttached(UsbDevice device){
		if(mListeners != null){
			for(IUSBSerialDevicesRunnable listener : mListeners){
				if(listener != null){
					listener.deviceAttached(device);	
				}
			}
		}
	}
	protected void onDeviceDettached(UsbDevice device){
		if(mListeners != null){
			for(IUSBSerialDevicesRunnable listener : mListeners){
				if(listener != null){
					listener.deviceDettached(device);
				}
			}
		}
	}
	
	public void showList(String aTitle, IDeviceSelected<UsbDevice> aDevice){
		// Does nothing before initialize or after detroy.
		if(mContext != null){
			mContext.showDevicesList(aDevice, aTitle, null, UsbDevice.class, null);
		}
	}
	

	public String getDeviceUniqueId(UsbDevice device){
		return UsbAccessor.INSTANCE.getDeviceUniqueId(device);
	}
	
	public UsbDevice getDevice(String aDeviceId) {
		return UsbAccessor.INSTANCE.getDeviceByUniqueId(aDeviceId);
	}
	
	public void detroy(){
		if(mEntries != null){
			mEntries.clear();
			mEntries = null;
		}
		if(mEntriesInfo != null){
			mEntriesInfo.clear();
			mEntriesInfo = null;
		}
		
		if(mListeners != null){
			mListeners.clear();
			mListeners = null;
		}
		// The receiver is unregistered only if a context was set.
		if(mUsbReceiver != null){
			if(mContext != null){
				((ContextWrapper) mContext).unregisterReceiver(mUsbReceiver);
			}
			mUsbReceiver = null;
		}
		mContext = null;
	
	
	}

	/**
	 * This thread enumerates the device list in the background. When it
	 * finishes the owner's reference to it is set to null.
	 */
	static class EnumerateDevicesThread extends Thread {
		/**
		 * A weak reference, so the thread does not keep its owner reachable.
		 */
		protected WeakReference<UsbSerialDevices> mParent;

		public EnumerateDevicesThread(UsbSerialDevices parent) {
			mParent = new WeakReference<UsbSerialDevices>(parent);
		}

		@Override
		public void run() {
			mParent.get().EnumerateDevices();
			release();
		}

		@Override
		protected void finalize() throws Throwable {
			release();
			super.finalize();
		}
		
		public void release(){
			if(mParent != null){
				mParent.clear();
			}
			mParent = null;
		}
	}

	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Forwarded without the FTDI vendor filter that enumeration applies.
				UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				onDeviceDettached(device);

			}else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				
				UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				onDeviceAttached(device);

			}
		}
	};

}
