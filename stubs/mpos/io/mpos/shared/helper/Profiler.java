// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.helper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Times the SDK's processes. The measurements of one trigger source are collected until they are
 * persisted, which writes them to the log, or reset.
 */
public class Profiler {

    private static final String TAG = "Profiler";
    private static final Profiler sInstance = new Profiler();

    public enum Category {
        TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
        TRANSACTION_PROVIDER_SUBMIT_TRANSACTIONS_PROCESS
    }

    public enum TriggerSource {
        TRANSACTION_PROVIDER
    }

    private final Map<Category, Long> mStarts = new EnumMap<Category, Long>(Category.class);
    private final List<String> mMeasurements = new ArrayList<String>();

    public static Profiler getInstance() {
        return sInstance;
    }

    public synchronized void beginMeasurement(Category category, String message) {
        mStarts.put(category, System.currentTimeMillis());
        mMeasurements.add(category + " begin: " + message);
    }

    public synchronized void endMeasurement(Category category, String message) {
        mMeasurements.add(category + " end after " + elapsed(category) + " ms: " + message);
    }

    public synchronized void endMeasurementWithError(Category category, String error) {
        mMeasurements.add(category + " failed after " + elapsed(category) + " ms: " + error);
    }

    public synchronized void persistFromTriggerSource(TriggerSource triggerSource) {
        for (String measurement : mMeasurements) {
            Log.d(TAG, triggerSource + ": " + measurement);
        }
        mMeasurements.clear();
    }

    public synchronized void resetFromTriggerSource(TriggerSource triggerSource) {
        mStarts.clear();
        mMeasurements.clear();
    }

    private long elapsed(Category category) {
        Long start = mStarts.remove(category);
        return start == null ? 0 : System.currentTimeMillis() - start;
    }
}
