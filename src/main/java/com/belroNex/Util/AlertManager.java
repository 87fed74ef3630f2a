package com.belroNex.Util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.belroNex.DriverMC.R;
import com.belroNex.Util.notification.NotificationHelper;

/**
 * Process-wide singleton owning one notification manager, vibrator and reusable MediaPlayer.
 * setNotificationManager must run before alert, because alert reads mContext and mNM.
 */
public class AlertManager {
	
	private static AlertManager mInstance;
    
    public static final String message = "message";
    public static final String stc = "stc";
    public static final String success = "success";
    public static final String bid = "beep";
    public static final String zone = "zone";
    public static final String message_notification = "beep";
    public static final String beep = "beep";
    public static final String booking = "beep";
    public static final String wait = "wait";
    public static final String offer = "beep";
    
    private NotificationManager mNM;
    private Context mContext;
    private Vibrator mVibrator;
    private PowerManager mPowerManager;
    MediaPlayer mMediaPlayer;
    
    protected AlertManager(){
    }
    /**
     * Builds the instance lazily. After clear() the next call builds a new one, which needs
     * setNotificationManager again.
     */
    public static AlertManager getInstance(){
    	if (mInstance == null){
    		mInstance = new AlertManager();
    	}
    	return mInstance;
    }

    public void setNotificationManager(Context context){
    	this.mContext = context;
    	ensurePlayer();
    	mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    	mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    	mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    }
	
	/**
	 * Creates the player only once, from R.raw.beep. If creation fails, mMediaPlayer stays null
	 * and the next call tries again.
	 */
	private void ensurePlayer(){
    	if (mMediaPlayer == null) {
    		mMediaPlayer = MediaPlayer.create(mContext, R.raw.beep);
    		
			// If we can't create the mediaplayer, give up
			if (mMediaPlayer == null) {
				return;
			}

			// Playback starts from this callback, so alert only has to call prepareAsync and never
			// waits for loading.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mMediaPlayer.start();
				}
			});

			mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				}
			});
    		
    		// Locks the wake lock while it's playing so the device doesn't sleep
    		mMediaPlayer.setWakeMode(mContext,
    				PowerManager.PARTIAL_WAKE_LOCK);
    		// Sets the loop flag
    		mMediaPlayer.setLooping(false);
    	}
	}
	
	/**
	 * Shows a notification, optionally playing a sound, vibrating and flashing the light.
	 * 
	 * @param soundName raw resource name of the sound to play, null or empty for none
	 * @param openLight vibration duration in milliseconds, 0 for none
	 * @param depressDuration number of milliseconds to turn the lights on
	 *							and number of milliseconds to turn them off, 0 for none
	 */
	public void alert(String soundName, int openLight ,int depressDuration){
		try{
			
			NotificationCompat.Builder n = NotificationHelper.getBuilder(mContext);
			if (n == null){
				return;
			}
			
			n.setSmallIcon(R.drawable.ic_notification);
			
			if (depressDuration > 0){
				n.setLights(Color.BLUE, depressDuration, depressDuration);
			}
			
			if (soundName != null && soundName.length() !=0){				
				ensurePlayer();
				mMediaPlayer.stop();				
				mMediaPlayer.reset();
				try{
				mMediaPlayer.setDataSource(mContext, Uri.parse("android.resource://"
						+ mContext.getPackageName() + "/raw/" + soundName));
				}
				catch(Exception e){
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(mContext, Uri.parse("android.resource://"
							+ mContext.getPackageName() + "/raw/" + soundName));
				}
				mMediaPlayer.prepareAsync();
			}
			
			// Pattern {0, openLight} means no delay, then one buzz; e.g. 500 vibrates for half a
			// second.
			if (openLight > 0 ) {
	        	n.setVibrate(new long[]{0,openLight});
	        }

	        // Fixed id 1, so each alert replaces the previous notification instead of stacking.
	        mNM.notify(1, n.build());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Also clears the static instance, so later getInstance calls get a fresh object rather than
	 * this one.
	 */
	public void clear(){
		mInstance = null;
		mContext = null;
		mPowerManager = null;
		mVibrator = null;
		mNM = null;
		if(mMediaPlayer != null)
			mMediaPlayer.release();
		mMediaPlayer = null;
	}
	
}
