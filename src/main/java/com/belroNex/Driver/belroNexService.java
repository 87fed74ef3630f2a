/*
 * Runs the driver app as a sticky foreground Android service that sets up shared singletons
 * (preferences, auth, GPS, SMS, database, API) and reacts to API responses and taxi meter
 * callbacks. Each Driver response from the API updates the stored driver status, hands any booking
 * to queued street-job callbacks, releases the meter events queue when a booking ends, starts,
 * enables or disables the meter according to the pushed config, and brings the activity forward
 * when something needs attention and no app messenger is registered. Meter connection and state
 * callbacks send event hooks through the API and apply the same enable and disable rules. A bound
 * client reaches the service through a binder that holds the service and a Messenger whose handler
 * registers, stops or relaunches the app. On destroy it reports the driver offline when
 * authenticated, then tears down every singleton and kills its own process.
 */
package com.belroNex.Driver;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;

import com.belroNex.API.API;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.Message;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.IAPIListener;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.DriverMC.R;
import com.belroNex.Net.APNManager;
import com.belroNex.Net.ConnectionManager;
import com.belroNex.Net.SmsReceiver;
import com.belroNex.Pubsub.sync.ChannelManager;
import com.belroNex.Util.AlertManager;
import com.belroNex.Util.MapDownloader;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.SMS;
import com.belroNex.Util.notification.NotificationHelper;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

public abstract class belroNexService extends Service implements IGPSChecker, IMeterListener {

	/**
	 * Codes read from msg.what by IncomingHandler; a code with no case there, such as MSG_ALERT,
	 * goes to the default Handler handling.
	 */
	static final int MSG_REGISTER_APPLICATION = 1;
	static final int MSG_UNREGISTER_APPLICATION = 2;
	static final int MSG_ALERT = 3;
	static final int MSG_RESTART_APPLICATION = 4;
	static final int MSG_STOP_APPLICATION = 5;
	static final int MSG_STOP_APPLICATION_INACTIVITY = 6;
	static final int MSG_FOCUS_APPLICATION = 7;
	
	/**
	 * Built in a field initializer that calls getPostLooper(), so delayed work posted here (meter
	 * restarts, queue releases) runs on the background HandlerThread, not the main thread.
	 */
	private Handler mHandler =  new Handler(getPostLooper());
	/**
	 * Has no initializer on purpose: the thread assigned while mHandler is being initialized is
	 * kept, whereas an explicit "= null" here would run afterwards and wipe it.
	 */
	private HandlerThread mHandlerThread;
	public Handler getWorkeHandler(){
		return mHandler;
	}
	/**
	 * Creates and starts the thread on first call and reuses it after; HandlerThread.getLooper()
	 * waits until the thread's looper is ready.
	 */
	public Looper getPostLooper(){
		if(mHandlerThread==null){
			mHandlerThread = new HandlerThread("belroNexServicePostDelay");
			mHandlerThread.start();
		}
		return mHandlerThread.getLooper();
	}
	private GPS mGPS;
	private belroNexActivity mActivity;
	/**
	 * While set, the enableMeter calls in apiActionPerformed and statusChanged are skipped;
	 * setLoggingout sets it and logout clears it.
	 */
	private boolean mLoggingout;
	/**
	 * Current panic state sent to the server; only panic() toggles it.
	 */
	private boolean mPanicDriver;
	public void setLoggingout(){
		mLoggingout = true;
	}
	public void logout(){
		mLoggingout = false;
		API().logout(false,true);
	}
	public void setActivity(belroNexActivity activity){
		mActivity = activity;
	}
	
	/**
	 * Offline reason sent by onDestroy; starts as Logout, and MSG_STOP_APPLICATION_INACTIVITY
	 * switches it to Penalty before stopping.
	 */
	private DriverStatusOfflineReason mReason = DriverStatusOfflineReason.Logout;
	/**
	 * Forwards API callbacks to the service through a weak reference, so the API's listener list
	 * does not itself hold the service; added in initialize and removed in stop.
	 */
	private static class APIRunnable implements IAPIListener
	{
		private final WeakReference<belroNexService> mService;
		
		public APIRunnable(belroNexService service)
		{
			mService = new WeakReference<belroNexService>(service);
		}
		
		@Override
		public void apiActionPerformed(APIResponse<?> response) {
			mService.get().apiActionPerformed(response);
		}
		
	};
	/**
	 * One-shot booking callbacks added by streetJobCallback and drained by onStreetJobs; every
	 * access locks the list itself.
	 */
	private final List<ObjectRunnable<Booking>> mStreetJobListeners = new LinkedList<ObjectRunnable<Booking>>();
	/**
	 * Reply Messenger of the registered app; null means no app is attached, which is the only case
	 * where apiActionPerformed brings the activity forward.
	 */
	private Messenger mApplicationBinding = null;
	private APIRunnable mAPIRunnable = new APIRunnable(this);

	/**
	 * Latest Driver response; supplies the booking, request and zone ids for event hooks.
	 */
	private Driver mCurrentResponse;

	/**
	 * Returned from onBind so a client can reach the service and its Messenger; stop calls clear()
	 * to drop both weak references.
	 */
	public static class belroNexBinder extends Binder
	{
		WeakReference<belroNexService> mService;
		WeakReference<Messenger> mMessenger;
		
		public belroNexBinder(belroNexService service,Messenger msg)
		{
			mService = new WeakReference<belroNexService>(service);
			mMessenger = new WeakReference<Messenger>(msg);
		}
		belroNexService getService()
		{
			return mService.get();
		}
		IBinder getMessanger()
		{
			return mMessenger.get().getBinder();
		}
		
		@Override
		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}
		public void clear()
		{
			if ( mService != null )
			{
				mService.clear();
			}
			mService= null;
			
			if ( mMessenger != null )
			{
				mMessenger.clear();
			}
			mMessenger = null;
		}
	};
	/**
	 * Its no-argument Handler constructor binds to the looper of the thread building the service,
	 * so client messages are handled there.
	 */
	static class IncomingHandler extends Handler {
		WeakReference<belroNexService> mService;
		public IncomingHandler(belroNexService service)
		{
			mService = new WeakReference<belroNexService>(service);
		}
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_APPLICATION:
                	// The client's replyTo becomes the app binding, which blocks automatic
                	// activity launches.
                	mService.get().mApplicationBinding = msg.replyTo;
                    break;
                case MSG_UNREGISTER_APPLICATION:
                    mService.get().mApplicationBinding = null;
                    break;
                case MSG_STOP_APPLICATION:
                	// The reason is set before stopSelf so that onDestroy sends it with the
                	// offline call.
                	mService.get().mReason = DriverStatusOfflineReason.Logout;
                	if ( PIMManager.getInstance() != null )
                	{
                		PIMManager.getInstance().logout();
                	}
                	mService.get().stopSelf();
                    break;
                case MSG_STOP_APPLICATION_INACTIVITY:
                	mService.get().mReason = DriverStatusOfflineReason.Penalty;
                	if ( PIMManager.getInstance() != null )
                	{
                		PIMManager.getInstance().logout();
                	}
                	mService.get().stopSelf();
                    break;
                case MSG_RESTART_APPLICATION:
                	// The binding is cleared at once, so API responses treat the app as absent
                	// until it registers again; the relaunch follows 500 ms later.
                	mService.get().mApplicationBinding = null;
                	postDelayed(new Runnable(){
						@Override
						public void run() {
							mService.get().startActivity();
						}
                	}, 500);
                    break;
                case MSG_FOCUS_APPLICATION:
            		mService.get().startActivity();
                	break;
                default:
                	super.handleMessage(msg);
                	break;
            }
        }
    }
	/**
	 * Last meter status reported as an event, used to skip duplicates; CONNECTING is never stored
	 * here.
	 */
	private belroNexMeterConnectionStatus mCurrentMeterStatus = belroNexMeterConnectionStatus.None;

	/**
	 * Unknown until the first Driver response arrives.
	 */
	private DriverStatus mCurrentStatus = DriverStatus.Unknown;

	private DriverStatusOfflineReason mCurrentReason = DriverStatusOfflineReason.Unknown;

	/**
	 * Stays true until statusChanged sees CONNECTED with a known driver status; while true, a
	 * disconnected meter does not force a ShortBreak offline.
	 */
	private boolean mFirstTime = true;
	
	/**
	 * Brings the app activity forward from the service; FLAG_ACTIVITY_NEW_TASK is needed to start
	 * an activity from a non-activity context.
	 */
	private void startActivity(){
		Intent Activityintent = getActivityIntent();
		Activityintent.setAction(Intent.ACTION_MAIN);
		Activityintent.addCategory(Intent.CATEGORY_LAUNCHER);
		Activityintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(Activityintent);
	}

	/**
	 * Field initializers run top to bottom, so the handler and Messenger exist before the binder
	 * that wraps them.
	 */
	IncomingHandler mMessangerHandler = new IncomingHandler(this);
	Messenger mMessenger = new Messenger(mMessangerHandler);
	private IBinder mBinder  = new belroNexBinder(this,mMessenger);
	@Override
	public IBinder onBind(Intent intent) {
		return ( mBinder );
	}
	@Override
	public void onCreate() {
		// Only touches the API singleton; the full setup happens in onStartCommand.
		super.onCreate();
		API();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregister();
		if ( API().isAuthenticated() ) {
			API().offline(mReason, false, 0, new WeakResponseRunnable<Driver,belroNexService>(this) {
				@Override
				public void run (APIResponse<Driver> response) {
					this.mParent.get().stop();
				}
			});
		}
		else
		{
			stop();
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		initialize();
		shwNotification();
		return Service.START_STICKY;
	}
	/**
	 * Shows the driver name, or the app name when none is set; with no builder the service stops
	 * itself instead of going foreground.
	 */
	private void shwNotification() {
		CharSequence notiText = Driverauth.getInstance().getName()==null?getText(R.string.app_name):Driverauth.getInstance().getName();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,	getActivityIntent(), 0);
		NotificationCompat.Builder builder =  NotificationHelper.getBuilder(this);
		if ( builder==null ){
			stopSelf();
			return;
		}
		startForeground(R.string.app_name, builder.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_notification).setTicker(notiText)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentText(notiText).build());
	}
	private Intent getActivityIntent() {
		// The target activity class comes from the application object, not from this service.
		Class ClsActivity = ((belroNexApplication)getApplication()).getActivityClass();
		Intent Activityintent = new Intent(this, ClsActivity);
		Activityintent.setAction(Intent.ACTION_MAIN);
		Activityintent.addCategory(Intent.CATEGORY_LAUNCHER);
		Activityintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return Activityintent;
	}

	/**
	 * Preferences are loaded first because Driverauth and the API both take them; the API and
	 * meter listeners are added last, after the API is initialized.
	 */
	private void initialize() 
	{
		belroNexDriverPreference pref = belroNexDriverPreference.getInstance(getBaseContext());
		Driverauth.getInstance().Initialize(pref);
		PushedConfig.getInstance();
		AlertManager.getInstance().setNotificationManager(this);
		
		mGPS = new GPS();
		mGPS.initialize(this,this);
		
		SMS.getInstance().register(this);
		APNManager.getInstance().initialize(this);
		belroNexDatabase.getInstance().open(getBaseContext());
		SmsReceiver.getInstance().initialize(this);
		ConnectionManager.getInstance().setContext(this);
		PackageInfo pInfo = null;
		String strAppVersion = "0.0";
		int versionCode = 0;
		try {
			pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			if ( pInfo != null )
			{
				strAppVersion = pInfo.versionName;
				versionCode = pInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			 versionCode = 0;
		}
		
		API().initialize(this,getBaseContext(),pref,strAppVersion,versionCode);
		API().addActionListener(mAPIRunnable);
		belroNexMeterManager.addListener(this);
		
	}

	/**
	 * Ignores anything but Driver responses; the old status is kept so the transitions below can
	 * be detected.
	 */
	private void apiActionPerformed(APIResponse<?> response) {
		if (response != null && response.getResponse() instanceof Driver )
		{
			DriverStatus oldStatus = mCurrentStatus;
			mCurrentResponse = ((Driver)response.getResponse());
			mCurrentStatus = ((Driver)response.getResponse()).getStatus();
			mCurrentReason = ((Driver)response.getResponse()).getReason();
			// A Booked response carrying a booking drains all waiting street-job callbacks with
			// it.
			if (mCurrentStatus == DriverStatus.Booked
					&& mCurrentResponse.getBooking() != null) {
				onStreetJobs(mCurrentResponse.getBooking());
			}
			
			
			// Leaving Booked means the job ended, so the queued meter events are released.
			if (oldStatus == DriverStatus.Booked && mCurrentStatus != DriverStatus.Booked) {
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				System.out.println("RELEASING JOB FINISHED");
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				if ( MeterEventsQueue.getInstance() != null ){
					MeterEventsQueue.getInstance().release();
				}
			}
			
			
			// Only the first matching branch runs. Example: meter CONNECTED, Booked→Online, meter
			// state HIRED: a street job starts and no enable or disable happens.
			if (PushedConfig().isMeter()&&belroNexMeterManager.getInstance()!=null) {
				// If the meter is disconnected, an Online driver with getMeterEnabled() of 2 or 3
				// is sent offline on ShortBreak, except on the first pass; a meter restart is then
				// retried after 2 s.
				if (belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.DISCONNECTED) {
					if(!mFirstTime
							&&PushedConfig()!=null
							&&(PushedConfig().getMeterEnabled()==2||PushedConfig().getMeterEnabled()==3)
							&&mCurrentStatus==DriverStatus.Online){
						API().offline(DriverStatusOfflineReason.ShortBreak,0,0,0,true,0,null);
					}
					if (mHandler != null) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								belroNexMeterManager.getInstance().start();
							}
						}, 2*1000);
					}
					
				} else if (belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED
						&& oldStatus == DriverStatus.Booked
						&& mCurrentStatus == DriverStatus.Online) {
					if ( belroNexMeterManager.getInstance().getState() == belroNexMeterState.HIRED )
					{
						streetJob();
					}
				}
				else if ( belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED && 
						(
								((oldStatus == DriverStatus.Offline ||oldStatus == DriverStatus.Unknown)&&mCurrentStatus!=DriverStatus.Offline&&ConnectionManager().isOnline()) ||
								(PushedConfig().getMeterEnabled()==3&&oldStatus!=DriverStatus.Offline&&mCurrentStatus==DriverStatus.Offline&&(mCurrentReason==DriverStatusOfflineReason.ShortBreak||mCurrentReason==DriverStatusOfflineReason.LongBreak))
						) ){
					if(!mLoggingout){
						belroNexMeterManager.getInstance().enableMeter();
					}
				}				
				else if(PushedConfig()!=null
						&&(PushedConfig().getMeterEnabled()==2||PushedConfig().getMeterEnabled()==3)
						&&belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED
							&&belroNexMeterManager.getInstance().isEnabled()
							&&((PushedConfig().getMeterEnabled()==2 &&mCurrentStatus==DriverStatus.Offline)
								||(PushedConfig().getMeterEnabled()==3&&mCurrentStatus==DriverStatus.Offline&&(mCurrentReason!=DriverStatusOfflineReason.ShortBreak&&mCurrentReason!=DriverStatusOfflineReason.LongBreak))
								)){
								belroNexMeterManager.getInstance().disableMeter();
					}
			}
			
			// Decides whether to bring the activity forward; only considered when no app is bound.
			boolean restartinp = false;
			// A server logout takes priority over any foreground request.
			if ( ((Driver)response.getResponse()).getLogout() == true )
			{				
				API().logout(false,false);
			}
			else
			{
				Driver Response = mCurrentResponse;
				if ( Response != null && mApplicationBinding == null ) {
					// Priority is comment, then messages, then status. Example: an Online response
					// with no comment, no messages and 2 offers sets restartinp. A non-null
					// message list without NOTICE or INFO leaves it false without checking status.
					if ( Response.getComment() != null ) {
						restartinp = true;
					}
					else if ( Response.getMessages() != null ) {
						for ( Message msg : Response.getMessages() ) {
							// The first NOTICE or INFO message decides; while Booked, the client
							// focus-suppress setting cancels it.
							if ( msg.getType().compareToIgnoreCase("NOTICE") == 0 || msg.getType().compareToIgnoreCase("INFO") == 0) {
								restartinp=true;
								if(Response.getStatus() == DriverStatus.Booked && ClientConfig.getInstance().getFocusSuppress()){
									restartinp=false;
								}
								break;
							}
						}
					}
					else {
						if ( Response.getStatus() == DriverStatus.Booked ) {
							restartinp = true;
						}
						else if ( Response.getStatus() == DriverStatus.Online ) {
							if ( Response.getOffers() != null && Response.getOffers().length > 0 ) {
								restartinp = true;
							}
						}
					}
				}
				if ( restartinp == true && mApplicationBinding == null )
				{
					startActivity();
				}
			}
		}
	}
	private void streetJob() {
		if (mActivity != null) {
			mActivity.streetJob(false,null,false);
		}
	}

	/**
	 * The list is copied and cleared under the lock, so each listener runs once. Listeners run
	 * while the lock is held; the lock is re-entrant, so a listener that registers again on the
	 * same thread lands in the cleared list for the next booking.
	 */
	private void onStreetJobs(Booking response) {
		if ( mStreetJobListeners.size() > 0  )
		{
			synchronized (mStreetJobListeners) 
			{
				List<ObjectRunnable<Booking>> newlist = new ArrayList<ObjectRunnable<Booking>>(mStreetJobListeners);
				mStreetJobListeners.clear();
				if ( newlist.size() > 0 ){
					for(ObjectRunnable<Booking> listener:newlist){
						listener.run(response);
					}
				}
			}
		}
	}
	private void unregister() 
	{
		ConnectionManager.getInstance().unregister();
		SMS.getInstance().unregister();
	}

	/**
	 * Disables the meter for configs 2 and 3 before stopping it, then tears down the singletons.
	 * It ends by killing its own process, so nothing after a stop() call runs.
	 */
	private void stop() 
	{
		if ( belroNexMeterManager.getInstance() != null )
		{
			if(PushedConfig() != null && PushedConfig().isMeter()){
				if(PushedConfig().getMeterEnabled()==2 || PushedConfig().getMeterEnabled()==3){
					belroNexMeterManager.getInstance().disableMeter();
				}
			}
			belroNexMeterManager.getInstance().stop(null);
		}
		stopForeground(true);
		APNManager.getInstance().initialize(null);
		APNManager.clearInstance();
		MapDownloader.getInstance().stop();
		PushedConfig.clearInstance();
		ClientConfig.clearInstance();
		if ( mGPS != null )
		{
			mGPS.stop();
		}
		// The API listener is removed before the API stops, and the runnable is dropped.
		API().removeActionListner(mAPIRunnable);
		mAPIRunnable = null;
		API().stop();
		ChannelManager.destroy();
		AlertManager.getInstance().clear();
		SmsReceiver.getInstance().clearInstance();
		belroNexDatabase.clear();
		if (mBinder!=null) {
			((belroNexBinder)mBinder).clear();
		}
		mBinder = null;
		belroNexDriverPreference.clearInstance();
		ConnectionManager.getInstance().stop();
		Driverauth.clearInstance();
		if ( MeterEventsQueue.getInstance() != null )
		{
			MeterEventsQueue.getInstance().stop();
		}
		MeterEventsQueue.destroyInstance();
		belroNexMeterManager.clearListeners();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * These accessors return shared singletons; GPS() returns the field, which stays null until
	 * initialize runs.
	 */
	public ConnectionManager ConnectionManager()
	{
		return ConnectionManager.getInstance();
	}
	public API API()
	{
		return API.getInstance();
	}
	public PushedConfig PushedConfig()
	{
		return PushedConfig.getInstance();
	}
	public AlertManager AlertManager()
	{
		return AlertManager.getInstance();
	}
	public MapDownloader MapDownloader()
	{
		return MapDownloader.getInstance();
	}
	
	public void showFloating(Class<? extends StandOutWindow> windowClass, int windowId) {
		StandOutWindow.show(this, windowClass, windowId);
	}
	public GPS GPS()
	{
		return mGPS;
	}
	@Override
	public void spoofingCheck() {
		API().spoofingCheck();
	}
	@Override
	public void statusChanged(belroNexMeterConnectionStatus status) {
		if (ClientConfig.getInstance().isEventHooksEnabled()) {
			if (status != belroNexMeterConnectionStatus.CONNECTING
					&& status != mCurrentMeterStatus) {
				mCurrentMeterStatus = status;
				API()
						.event(
								getData("meter:"+(status == belroNexMeterConnectionStatus.CONNECTED ? "connected" : "disconnected"),
										getBookingId(), getRequestId(),
										getZoneId(), null),0,null);

			}
		}
		// Uses the same disconnected-retry rule as apiActionPerformed, with an extra null check
		// inside the delayed start.
		if (PushedConfig().isMeter()) {
			if (belroNexMeterManager.getInstance()!=null && belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.DISCONNECTED) {
				if(!mFirstTime
						&&PushedConfig()!=null
						&&(PushedConfig().getMeterEnabled()==2||PushedConfig().getMeterEnabled()==3)
						&&mCurrentStatus==DriverStatus.Online){
					
					API().offline(DriverStatusOfflineReason.ShortBreak,0,0,0,true,0,null);
				}if (mHandler != null) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(belroNexMeterManager.getInstance()!=null){
								belroNexMeterManager.getInstance().start();
							}
						}
					}, 2*1000);
				}
				
			}
			// The first CONNECTED seen with a known driver status ends the first-time phase; the
			// disable rule is checked before the enable rule.
			if ( status==belroNexMeterConnectionStatus.CONNECTED
					&&mCurrentStatus!=DriverStatus.Unknown) {
				mFirstTime = false;
				if(	belroNexMeterManager.getInstance()!=null
						&&PushedConfig()!=null&&((PushedConfig().getMeterEnabled()==2&&mCurrentStatus==DriverStatus.Offline)
								||(PushedConfig().getMeterEnabled()==3&&mCurrentStatus==DriverStatus.Offline&&(mCurrentReason!=DriverStatusOfflineReason.ShortBreak&&mCurrentReason!=DriverStatusOfflineReason.LongBreak))
						)){
					
					belroNexMeterManager.getInstance().disableMeter();
				}
				else if (  belroNexMeterManager.getInstance()!=null &&
						((mCurrentStatus!=DriverStatus.Offline && ConnectionManager().isOnline())||
						(PushedConfig().getMeterEnabled()==3&&mCurrentStatus==DriverStatus.Offline&&(mCurrentReason==DriverStatusOfflineReason.ShortBreak||mCurrentReason==DriverStatusOfflineReason.LongBreak)))){
					if(!mLoggingout){
						belroNexMeterManager.getInstance().enableMeter();
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when there is no booking; getData leaves out ids that are not positive.
	 */
	private int getBookingId() {
		if ( mCurrentResponse != null && mCurrentResponse.getBooking() != null )
		{
			return mCurrentResponse.getBooking().getID(); 
		}
		return 0;
	}
	private int getRequestId() {
		if ( mCurrentResponse != null && mCurrentResponse.getBooking() != null )
		{
			return mCurrentResponse.getBooking().getRequestId(); 
		}
		return 0;
	}
	private int getZoneId() {
		// Uses the first zone only; 0 when the list is missing or empty.
		if ( mCurrentResponse != null && mCurrentResponse.getZones() != null && mCurrentResponse.getZones().length>0)
		{
			return mCurrentResponse.getZones()[0].getID(); 
		}
		return 0;
	}
	/**
	 * Builds the event JSON: the action, plus optional meter data with only positive numbers and
	 * non-empty card fields, and ids as strings. Example: ("meter:hired", 42, 0, 7, null) gives
	 * {"action":"meter:hired","booking_id":"42","zone_id":"7"}. On JSONException it logs and
	 * returns what was built so far.
	 */
	private String getData(String action, int bookingId, int requestId,
			int zoneId, belroNexMeterData data) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("action", action);
			if ( data != null )
			{
				JSONObject meterData = new JSONObject();
				if ( data.Meter > 0 )
				{
					meterData.put("Meter",data.Meter);
				}
				if ( data.Extras > 0 )
				{
					meterData.put("Extras",data.Extras);
				}
				if ( data.Tolls > 0 )
				{
					meterData.put("Tolls",data.Tolls);
				}
				if ( data.Commission > 0 )
				{
					meterData.put("Commission",data.Commission);
				}
				if ( data.Surcharge > 0 )
				{
					meterData.put("Surcharge",data.Surcharge);
				}
				if ( data.Tip > 0 )
				{
					meterData.put("Tip",data.Tip);
				}
				if ( data.Passengers > 0 )
				{
					meterData.put("Passengers",data.Passengers);
				}
				if ( data.Waiting > 0 )
				{
					meterData.put("Waiting",data.Waiting);
				}
				if ( data.WaitingPrice > 0 )
				{
					meterData.put("WaitingPrice",data.WaitingPrice);
				}
				if ( data.Mileage > 0 )
				{
					meterData.put("Mileage",data.Mileage);
				}
				// PaymentType is always written when data is present, so it must be non-null.
				meterData.put("PaymentType",data.PaymentType.name());
				if ( data.CardNumber != null && data.CardNumber.length() > 0 )
				{
					meterData.put("CardNumber",data.CardNumber);
				}
				if ( data.CardExpiryMonth != null && data.CardExpiryMonth.length() > 0 )
				{
					meterData.put("CardExpiryMonth",data.CardExpiryMonth);
				}
				if ( data.CardExpiryYear != null && data.CardExpiryYear.length() > 0 )
				{
					meterData.put("CardExpiryYear",data.CardExpiryYear);
				}
				if ( data.CardAuthCode != null && data.CardAuthCode.length() > 0 )
				{
					meterData.put("CardAuthCode",data.CardAuthCode);
				}
				obj.put("data", meterData);
			}
			if ( bookingId > 0 )
			{
				obj.put("booking_id", Integer.toString(bookingId));
			}
			if ( requestId > 0 )
			{
				obj.put("request_id", Integer.toString(requestId));
			}
			if ( zoneId > 0 )
			{
				obj.put("zone_id", Integer.toString(zoneId));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	@Override
	public void meterRunningData(belroNexMeterData data) {
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("meterRunningData");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				System.out.println("RELEASING RUNNING DATA");
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				if ( MeterEventsQueue.getInstance() != null ){
					MeterEventsQueue.getInstance().release();
				}
			}
		}, 1000);
	}
	@Override
	public void meterPayment(belroNexMeterData data) {
	}
	@Override
	public void stateChanged(belroNexMeterState state) {
		if ( ClientConfig.getInstance().isEventHooksEnabled() )
		{
			if ( state != belroNexMeterState.PAYMENT && state != belroNexMeterState.PAUSED )
			{
				API().event(getData("meter:"+getEventName(state), getBookingId(), getRequestId(), getZoneId(), null),0,null);	
			}
		}
		if(state == belroNexMeterState.HIRED && mCurrentStatus != DriverStatus.Booked){
			streetJob();
		}
		else if (state == belroNexMeterState.VACANT&&mCurrentStatus != DriverStatus.Booked) {
			System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
			System.out.println("RELEASING VACANT FROM SERVICE ");
			System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
			if ( MeterEventsQueue.getInstance() != null ){
				MeterEventsQueue.getInstance().release();
			}
		}
	}

	/**
	 * Null listeners are ignored; the others wait for the next Booked response.
	 */
	public void streetJobCallback(ObjectRunnable<Booking> listener) {
		if ( listener != null )
		{
			synchronized(mStreetJobListeners)
			{
				mStreetJobListeners.add(listener);
			}
		}
	}
	/**
	 * Maps meter states to event suffixes; POB maps to "madecontact". A state with no case returns
	 * null, which string concatenation turns into "meter:null".
	 */
	private String getEventName(belroNexMeterState state) {
		switch (state) 
		{
		case NOT_AVAILABLE:
			return "not_vailable";
		case VACANT:
			return "vacant";
		case ARRIVED:
			return "arrived";
		case POB:	
			return "madecontact";
		case HIRED:	
			return "hired";
		case PAYMENT:	
			return "payment";
		case PAUSED:	
			return "paused";
		case DISABLED:	
			return "disabled";
		default:
			return null;
		}
	}

	@Override
	public void error(belroNexMeterError error) {
	}

	@Override
	public void panic(PanicType panic) {
		if ( (!mPanicDriver&&(panic==PanicType.Driver||panic==PanicType.Both))
				||(mPanicDriver&&panic==PanicType.None)){
				mPanicDriver=!mPanicDriver;
				API().panic(mPanicDriver, 0, null);
		}
		
	}

}
