package com.belroNex.Driver;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belroNex.API.API;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.Zone;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Meter.MeterConnectionNotifier;
import com.belroNex.Net.Request;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.IActivityRunnerListener;
import com.belroNex.Util.ImageDownloader;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMConnectionNotifier;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.Reflector;
import com.belroNex.Util.Sensors.Verifeye.Verifeye;
import com.belroNex.Util.ThemeManager;
import com.belroNex.Util.USBSerial.UsbSerialDevices;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.payment.PaymentDevice;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.Views.ActiveBookingMeterView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.CardView;
import com.belroNex.Views.DestionationUpdateView;
import com.belroNex.Views.MessageNotificationView;
import com.belroNex.Views.MessageResponseView;
import com.belroNex.Views.OfflineView;
import com.belroNex.Views.belroNexBaseView;
import com.belroNex.Widgets.belroNexAlertDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.acra.ACRA;
import permissions.dispatcher.RuntimePermissions;

// enable permission handleing of dispatcher layer

/**
 * @brief Base class for belroNex activities
 */
@RuntimePermissions
public abstract class belroNexActivity extends FragmentActivity 
implements IActivityListener, Thread.UncaughtExceptionHandler, PickListAlertDialogFragment.OnItemClickedListener, IStatusProviderListener, IRooflightListener, IDeviceSelectorViewProvider, ICardReaderConfigProvider {
	
	/**
	 * The instance of the service
	 */
	private static belroNexService mService;
	/**
	 * This is static, so it is shared by every instance and cleared in stop().
	 */
	private static SparseArray<Zone> mZones;
	private boolean mActive;
	private belroNexDriverPreference mConfiguration;
	private Driver mCurrentResponse;
	private ServiceConnection mConnection;
	private boolean mActivityEnabled;
	private boolean mBindedService;
	private boolean mDuplicate;
	private Bitmap mLogoBitmap;
	private ImageDownloader mDownloader;
	private FrameLayout mContainer;
	private RelativeLayout mNotifierContainer;
	private ProgressDialog mProgress;
	private InputMethodManager mIMM;
	private ShutdownReceiver mShutdownReceiver;
	private Handler mDimHandler;
	private HandlerThread mHandlerThread = null;
	
	private ReentrantLock mActiveBookingLock =  new ReentrantLock();
	
	private List<belroNexBaseView> mViewStack = new Vector<belroNexBaseView>();
	private ReentrantLock mViewStackLockSync = new ReentrantLock();
	private ReentrantLock mDimmLockSync = new ReentrantLock();
	private APIRunnable mAPIRunnable = new APIRunnable(this);
	private boolean mCreated = false;
	private DimRunnable mDimRunnable = new DimRunnable(this);
	private LoaderRunnable mLoaderRunnable = new LoaderRunnable(this);
	private Booking mActiveBooking;
	private Offer mActiveOffer;
	private ReentrantLock mJobSoundLock = new ReentrantLock();
	private Handler mOfferNoActionHandler;
	private OfferRunnable mOfferNoAction = new OfferRunnable(this);
	
	private Handler mLoaderHandler;
	/** 
	 * List of result listeners
	 */
	private List<IActivityRunnerListener> mResultListeners = new ArrayList<IActivityRunnerListener>();
	
	private boolean mStoppingApplication = false;
	private GPSAccuracy mGPSAccuracy;
	
	OutputStream mLogFile; 
	Messenger mServerMessenger;
	IncomingHandler mMessageHandler = new IncomingHandler();
	Messenger mMessenger = new Messenger(mMessageHandler);
	
	/**
	 * A single thread keeps Driver responses in arrival order.
	 */
	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
	private MeterConnectionNotifier mMeterConnectionNotifier;
	private PIMConnectionNotifier mPIMConnectionNotifier;
	private belroNexAlertDialog mPaymentBlocker;

	@Inject
	AppAnalytics mAppAnalytics;

	private ShowLoaderRunnable mShowLoaderRunnable = new ShowLoaderRunnable(this);
	private Handler mShowLoaderHandler;

	private Handler mWorkeHandler;

	private ReentrantLock mLoaderLockSync = new ReentrantLock();
	
	private void startServiceProc() {
		// Release any earlier binding first so two connections never point at the same service.
		if ( mConnection != null)
    		unbindService(mConnection);
		
	    mConnection = new ServiceConnection() {
	    	@Override
	    	public void onServiceDisconnected(ComponentName className) {
	    		// Restart the service after an unexpected disconnect, but not while the
	    		// application is deliberately stopping.
	    		if ( !mStoppingApplication && !isServiceRunning() )
	    			startService(getServiceIntent()); 
	    	}
	    	
	    	@Override
	    	public void onServiceConnected(ComponentName className, IBinder service) {
	    		belroNexService.belroNexBinder s = (belroNexService.belroNexBinder)service;
	    		mService = s.getService();
	    		mService.setActivity(belroNexActivity.this);
	    		mServerMessenger = new Messenger(s.getMessanger());
	    		
	    		try {
	    			Message message = Message.obtain(null, 1);
	    			// replyTo hands the service a channel back to this activity's IncomingHandler.
	    			message.replyTo = mMessenger;
	    			mServerMessenger.send(message);
	    		} 
	    		catch (RemoteException e)
	    		{
	    			e.printStackTrace();
	    			ACRA.getErrorReporter().handleSilentException(e);
	    		}
	    		
	    		// initialize() runs only once mService and mServerMessenger are set.
	    		initialize();
	    	}
	    };
	    
    	// Starting the service before binding keeps it running after unbindService(); binding
    	// alone would tie its life to this connection.
    	if ( !isServiceRunning() )
			startService(getServiceIntent());
    	
	    mBindedService = bindService(getServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
	}	
	
	private Intent getServiceIntent() {
		Class<?> serviceClass = ((belroNexApplication)getApplication()).getServiceClass();
		return new Intent(this, serviceClass);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mActive = true;
		
		ActiveBookingView activeView = ViewFactory.getInstance().getView(ActiveBookingView.class);
		if ( activeView != null )
		{
			activeView.hideFloatingMeter();
		}
		
		mStoppingApplication = false;
		mActivityEnabled = true;
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mActive = false;
		
		ActiveBookingView activeView = ViewFactory.getInstance().getView(ActiveBookingView.class);
		if ( activeView != null )
		{
			activeView.showFloatingMeter();
		}
		
		mActivityEnabled = false;
	}
	
	public void stopApplication( boolean restart ) {
		
		sendDriverAccuracy();
				
		if (mService != null) { mService.setLoggingout();}

		if (belroNexMeterManager.getInstance() != null)
		{
			// The meter is disabled only in meter mode 2 or 3, but it is stopped whenever a
			// manager exists.
			if (PushedConfig() != null && PushedConfig().isMeter() && 
				(PushedConfig().getMeterEnabled() == 2 || PushedConfig().getMeterEnabled() == 3))
			belroNexMeterManager.getInstance().disableMeter();

			belroNexMeterManager.getInstance().stop(null);
		}

		API api = API();
		if (api != null)
		{
			// Milliseconds to seconds by integer division, e.g. 90,500 ms becomes 90.
			api.stats("OFF", API().getCurrentTime()/1000L, 0, null);
		}
				
		// When bound, the service is asked to stop (or restart) by message. Otherwise it is
		// stopped directly.
		if ( mBindedService && mConnection != null ) {
			int msgType = restart ? 6 : 5; 
			
			try {
				Message msg = Message.obtain(null, msgType);
				if (msg != null) {
					msg.replyTo = mMessenger;
					mServerMessenger.send(msg);
				}

				// This is set only after the send succeeds. If it throws, the flag stays false and
				// a later disconnect would start the service again.
				mStoppingApplication = true;
			} catch (RemoteException e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		else {
			mStoppingApplication = true;
			stopService(getServiceIntent());
		}

		finish();
	}

	private void sendDriverAccuracy() {
		AppAnalytics appAnalytics = getAppAnalytics();

		// A zero or negative accuracy is never reported.
		if (appAnalytics != null && mGPSAccuracy != null && mGPSAccuracy.getAccuracy() > 0d) {
			appAnalytics.shiftAccuracy(mGPSAccuracy.getAccuracy());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A duplicate instance skips all teardown, so the static service reference, the singletons
		// and the binding stay with the other instance.
		if ( !mDuplicate ) {
			if ( mLogFile != null ) {
				try {
					mLogFile.close();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			fixInputMethodManager();
			// The restart flag is read here, before stop() calls ThemeManager.clear(); moving this
			// read later would lose it.
			stop(ThemeManager.getInstance().mRestart);

			System.gc();
		}
	}

	// Lets the input method manager release its references to this window
	private void fixInputMethodManager() {

		Object imm = getSystemService( Context.INPUT_METHOD_SERVICE );

		Object winToken = getWindow().getDecorView().getWindowToken();
		// These are hidden InputMethodManager methods called by reflection. The exception-safe
		// call keeps a missing method from crashing teardown.
		Reflector.invokeMethodExceptionSafe(imm, "windowDismissed", new Reflector.TypedObject(winToken, IBinder.class));

		// Passing a null view lets the input method manager drop its reference to this window's
		// focused view.
		Reflector.invokeMethodExceptionSafe(imm, "startGettingWindowFocus", new Reflector.TypedObject(null, View.class) );
	}
	
	private void stop( boolean restart ) {
				
		clearViewStack();
		
		if ( mShutdownReceiver != null )
			unregisterReceiver(mShutdownReceiver);
		mShutdownReceiver = null;
		
		if ( mResultListeners != null )
			mResultListeners.clear();
		mResultListeners = null;
		
		if (mHandlerThread != null)
			mHandlerThread.quit();
		mHandlerThread = null;
		
		if ( mLogoBitmap != null )
			mLogoBitmap.recycle();
		mLogoBitmap = null;
						
		mDownloader = null;
		
		if ( mProgress != null)
			hideLoader();
		
		if ( mDimHandler != null )
		{
			mDimHandler.removeCallbacks(mDimRunnable);
			mDimRunnable.clear();
		}

		mDimRunnable = null;
		mDimHandler = null;
		
		if ( mLoaderHandler != null ) {
			mLoaderHandler.removeCallbacks(mLoaderRunnable);
			mLoaderRunnable.clear();
		}
		mLoaderHandler = null;
		mLoaderRunnable = null;

		mWorkeHandler = null;
		stopOfferNoAction();
		
		if (mMeterConnectionNotifier != null) {
			mMeterConnectionNotifier.stop();
		}
		mMeterConnectionNotifier = null;

		if ( mPIMConnectionNotifier != null) {
			mPIMConnectionNotifier.stop();
		}
		mPIMConnectionNotifier = null;

		UsbSerialDevices.clearInstance();
		belroNexMeterManager.clearInstance();
		PIMManager.clearInstance();
		Verifeye.clearInstance();
		DriverStats.clearInstance();

		// Remove this activity's listener from the API before clearing it, so no callback lands on
		// a half-torn-down activity.
		if ( mService != null ) {
			mService.API().removeActionListner(mAPIRunnable);
			mService.API().clear();
			mAPIRunnable.clear();
		}

		if (mContainer != null) mContainer.removeAllViews();
		if (mNotifierContainer != null) mNotifierContainer.removeAllViews();
		
		mAPIRunnable = null;
		mCreated = false;

		if ( mViewStack != null )
			mViewStack.clear();
		
		mViewStack = null;

        {
            ViewFactory.clear();
            ThemeManager.clear();
        }
		
		// ConnectionManager(), MapDownloader() and API() are used only while the service reference
		// is still set.
		if ( mService != null ) {
			ConnectionManager().setApplication(null);
			MapDownloader().stopApplication();
	
			if ( API() != null )
				API().setApplication(null);
		}
		
		belroNexDatabase.clear();
		
		mZones = null;
		mConfiguration = null;
		mCurrentResponse = null;
		
		clearBookingChannel();
		mActiveBooking = null;
		mActiveOffer = null;

		mContainer = null;
		mNotifierContainer = null;
		mProgress = null; 
		
		mIMM = null;
		
		mOfferNoActionHandler = null;
		
		if ( mOfferNoAction != null )
			mOfferNoAction.clear();
		mOfferNoAction = null;
		
		if ( mShowLoaderRunnable != null ) {
			if ( mShowLoaderHandler != null )
				mShowLoaderHandler.removeCallbacks(mShowLoaderRunnable);
			
			mShowLoaderRunnable.clear();
		}
		mShowLoaderHandler = null;
		mShowLoaderRunnable = null;
		
		// Once the locks are null, the view-stack queries below return their fallback value
		// instead of locking.
		mActiveBookingLock = null;
		mViewStackLockSync = null;
		
		mDimmLockSync = null;
		mJobSoundLock = null;
		mLoaderLockSync = null;
		
		// This must come last: it nulls mService, and the calls above reach the service through
		// it.
		clearService(restart);

		if ( PaymentDevice.getInstance() != null )
			PaymentDevice.getInstance().destroy();
	}

	private void clearService(boolean restart) {
		// The message goes out only while bound. Afterwards every messenger and the binding are
		// released, so this runs at most once per binding.
		if ( mBindedService && mConnection != null ) {			
			int msgType = restart ? 4 : 2;
			
			try {
				Message message = Message.obtain(null, msgType);
				message.replyTo = mMessenger;
				if (mServerMessenger != null) {
					mServerMessenger.send(message);
				}
			}
			catch (RemoteException e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleSilentException(e);
			}
			
			mServerMessenger = null;
			mMessageHandler = null;
			mMessenger = null;
			unbindService(mConnection);
			mService = null;
			mBindedService = false;
			mConnection = null;
		}
	}

	@Override
	public void onBackPressed() {
		mAppAnalytics.sendBackClickedEvent();

		// With one view or none left, back leaves the application instead of popping a view.
		if ( mViewStack.size() <= 1 ) {

			// Back is ignored in meter mode 2 or 3 while the meter is not connected.
			if ( PushedConfig() != null && (PushedConfig().getMeterEnabled() == 2 || PushedConfig().getMeterEnabled() == 3) && 
			belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().getStatus() != belroNexMeterConnectionStatus.CONNECTED)
				return;
			
			// Ask for confirmation only when logged in. Otherwise stop at once.
			if (mService != null && API() != null	&& API().isAuthenticated()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(com.belroNex.DriverMC.R.string.offline_logout_title)
					.setMessage(com.belroNex.DriverMC.R.string.offline_logout_message)
					.setPositiveButton(com.belroNex.DriverMC.R.string.offline_logout_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							stopApplication( false );
						}
				})
				.setNegativeButton(com.belroNex.DriverMC.R.string.offline_logout_cancel, null)
				.show();
			}
			else
				stopApplication( false );
		}
		else {
			// With more than one view, the top view handles back itself.
			mViewStack.get(mViewStack.size() - 1).onBackPressed();
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mViewStack.size() > 0) {
			return mViewStack.get(mViewStack.size() - 1).onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared each time so only the top view's items appear.
		menu.clear();
		if (mViewStack.size() > 0) {
			return mViewStack.get(mViewStack.size() - 1).onCreateOptionsMenu(menu, getMenuInflater());
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	private boolean isActiveBookingVisible() {
		if (mViewStackLockSync == null) {
			return false;
		}

		mViewStackLockSync.lock();
		try {
			ActiveBookingView activeView = ViewFactory.getInstance().getView(ActiveBookingView.class, false);
			if (activeView == null) {
				return false;
			}

			return mViewStack.contains(activeView);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A return in finally replaces the try block's result. If the lock was nulled
			// meanwhile, the answer becomes false and unlock is skipped.
			if (mViewStackLockSync == null) {
				return false;
			}
			mViewStackLockSync.unlock();
		}

		// Reached only when the body throws, so an error counts as visible.
		return true;
	}

	public boolean isMeterActiveView()
	{
		// Returns true during teardown or on error, the same as "meter view on top".
		if ( mViewStackLockSync == null)
			return true;

		mViewStackLockSync.lock();
		try {
			belroNexBaseView current = mViewStack.size() > 0 ? mViewStack.get(mViewStack.size() - 1) : null;

			return current instanceof ActiveBookingMeterView;
		}
		catch (Exception e ) {
			e.printStackTrace();
		}
		finally {
			if ( mViewStackLockSync != null)
				mViewStackLockSync.unlock();
		}

		return true;
	}
	
	/**
	 * @return analytics instance, may be null
	 */
	@Nullable public AppAnalytics getAppAnalytics() {
		return this.mAppAnalytics;
	}
	
	private boolean isNotCreditcardPayment() {
		// Returns true during teardown or on error. Otherwise it is true only with no payment
		// blocker and no card, offline or destination-update view on top.
		if ( mViewStackLockSync == null)
			return true;
		
		mViewStackLockSync.lock();
		try {
			belroNexBaseView current = mViewStack.size() > 0 ? mViewStack.get(mViewStack.size() - 1) : null;
			return mPaymentBlocker == null && ( !(current instanceof CardView) && !(current instanceof OfflineView) && !(current instanceof DestionationUpdateView));
		}
		catch (Exception e ) {
			e.printStackTrace();
		}
		finally {
			if ( mViewStackLockSync != null)
				mViewStackLockSync.unlock();
		}
		
		return true;
	}
	
	private boolean isMessageNotificationVisible() {		
		// Unlike the other queries, this defaults to false on teardown or error.
		if (mViewStackLockSync == null) {
			return false;
		}

		mViewStackLockSync.lock();

		try {
			belroNexBaseView current = mViewStack.size() > 0 ? mViewStack.get(mViewStack.size() - 1) : null;
			return  current instanceof MessageNotificationView || 
					current instanceof MessageResponseView;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mViewStackLockSync != null) {
				mViewStackLockSync.unlock();
			}
		}

		return false;
	}

	private void apiActionPerformedResponse( APIResponse<?> data ) {
		if(data != null && data.getResponse() instanceof Driver) {
			// Responses arriving after the executor is shut down are dropped. The single-thread
			// executor handles Driver responses one at a time, in order.
			if(mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated()) return;
			mExecutorService.submit(new WeakRunnable<belroNexActivity>(belroNexActivity.this, data) {
				@Override public void run() {
					try {
						APIResponse<?> data = (APIResponse<?>) mData;
						((belroNexActivity)mParent.get()).reportLoginLogout((Driver) data.getResponse());
						((belroNexActivity)mParent.get()).mCurrentResponse = (Driver) data.getResponse();

						mParent.get().apiActionPerformed();

						// Zone accuracy is updated only when control zones are off and the request
						// carries a location.
						if (ClientConfig.getInstance().getControlZones() == false) {
							Request request = data.getRequest();
							if(request != null) {
								((belroNexActivity)mParent.get()).updateZoneAccuracy(belroNexActivity.this.mCurrentResponse.getZones(), request.getLocation());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void updateZoneAccuracy(Zone[] zones, Location loc) {
		if (loc == null) {
			return;
		}
		// Posted to the worker handler through a weak reference, so a queued task does not keep a
		// destroyed activity alive.
		getWorkeHandler().post(new WeakRunnable<belroNexActivity>(belroNexActivity.this) {
			@Override
			public void run() {
				((belroNexActivity)mParent.get()).updateZoneAccuracyInternal(zones, loc);
			}
		});
	}
}
