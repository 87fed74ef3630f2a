/*
 * Keeps an odometer reading in whole meters: a starting value converted from the configured
 * distance unit, plus the distance reported by a distance provider. Movement callbacks are passed
 * to a single-thread executor, so addDistance runs on one worker thread and updates the counters
 * in arrival order. initialize must run before start, because start uses the provider that
 * initialize stores. Movement reported before start is ignored. clearInstance detaches the
 * listener and shuts down the executor.
 */
package com.belroNex.Driver;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Util.IDistanceProvider;
import com.belroNex.Util.IDistanceProviderListener;
import com.belroNex.Util.WeakRunnable;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OdometerDistance implements IDistanceProviderListener {

    /**
     * Created when the class loads. clearInstance sets this to null and nothing recreates it, so
     * getInstance returns null afterwards.
     */
    private static OdometerDistance mInstance = new OdometerDistance();
    private IDistanceProvider mDistanceProvider;
    private int mDistance;
    private WeakReference<belroNexActivity> mService;
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private boolean mStarted;
    private int mOdometerStart;
    /**
     * The sub-meter part of the reported distance. Since only positive amounts are added, it stays
     * in the range [0, 1).
     */
    private float mDistanceRemainder;
    
    private static class MovementRunnable extends WeakRunnable<OdometerDistance> {
        float distance;
        float speed;

        public MovementRunnable(OdometerDistance parent, float distance, float speed) {
            super(parent);
            this.distance = distance;
            this.speed = speed;
        }
        
        @Override
        public void run() {
            mParent.get().addDistance(distance, speed);
        }
    }

    private OdometerDistance() {
   
    }
    
    public static OdometerDistance getInstance() {
        return mInstance;
    }
    
    public static void clearInstance() {
        if (mInstance != null) {
            mInstance.destroy();
        }
        mInstance = null;
    }
    
    private void destroy() {
        if (mDistanceProvider != null) {
            mDistanceProvider.removeListener(OdometerDistance.this);
        }
        mDistanceProvider = null;
        mService = null;
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
    }
    
    public void initialize(belroNexActivity main) {
       mService = new WeakReference<belroNexActivity>(main);
       
       mDistanceProvider = main.getDistanceProvider();
       mDistanceProvider.addListener(OdometerDistance.this); 
    }
    
    /**
     * A case-insensitive "KM" unit means the start value is in kilometres; any other unit is
     * treated as miles. For example, a start of 12 gives 12000 in km, or 19312.128 in miles,
     * truncated to 19312.
     */
    public void start(int start) {
        // Odometer start in meters.
        mOdometerStart = (int) (start * ((ClientConfig.getInstance().getDistanceUnits().compareToIgnoreCase("KM") == 0) ? 1000.0 : 1609.344));
        mStarted = true;
        mDistanceProvider.start();
    }
    
    private void addDistance(float distance, float speed) {
        // Zero and negative reports are dropped, so the total never goes down. Fractional
        // meters are carried over to the next report, so small reports still add up.
        if (distance > 0) {
            // Add to the distance as a sum if the distance is > 0.
            float total = mDistanceRemainder + distance;
            // For example, a remainder of 0.7 plus a report of 0.5 gives 1.2, so 1 meter is added
            // and 0.2 is carried over.
            int whole = (int) total;
            mDistance = mDistance + whole;
            mDistanceRemainder = total - whole;
        }
    }

    @Override
    public void onAvailable(int type) {
    }

    @Override
    public void onUnavailable(int type) {
    }

    @Override
    public void onMovement(float distance, float meanSpeed, Object extra) {
        if (mStarted) {
            // After destroy shuts the executor down, a submit would be rejected with an exception,
            // so late callbacks are dropped instead.
            if ((mExecutorService != null) 
                    && !mExecutorService.isShutdown()
                    && !mExecutorService.isTerminated())
            {
                mExecutorService.submit(new MovementRunnable(OdometerDistance.this, distance, meanSpeed));
            }
        }
    }
    
    public int getOdometer() {
        // The fractional remainder is left out, so the result is in whole meters.
        return mOdometerStart+ mDistance;
    }

}
