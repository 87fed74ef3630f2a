package com.belroNex.Driver;

import android.content.Context;

import com.belroNex.Views.belroNexBaseView;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Create views in a controlled fashion where there is only ever a single instance of the
 * view object used.
 */
public class ViewFactory {
    
    public static ViewFactory mInstance;
    private belroNexActivity mActivity;
    private HashMap<String, belroNexBaseView> mViews = new HashMap<String, belroNexBaseView>();
    
    public static boolean hasInstance() {
        return mInstance != null;
    }
    
    /**
     * Created lazily. After clear() this builds a new factory with no activity, so setActivity
     * must be called again before any view can be created.
     */
    public static ViewFactory getInstance() {
        if (mInstance == null) {
            mInstance = new ViewFactory();
        }
        return mInstance;
    }
    
    public void setActivity(belroNexActivity activity) {
        this.mActivity = activity;
    }
    
    public <T extends belroNexBaseView> T getView(Class<T> viewClass) {
        return getView(viewClass, true);
    }
    
    @SuppressWarnings("unchecked")
    public <T extends belroNexBaseView> T getView(Class<T> viewClass, boolean forceCreate) {
        String viewClassName = viewClass.getName();
        // A failed creation is cached as null, so later calls return null without retrying until
        // the views are cleared.
        if (!mViews.containsKey(viewClassName)) {
            if (!forceCreate) {
                return null;
            }
            
            // Try to create the class.
            T instance = null;
            try {
                // Find the constructor which takes a Context and an belroNexActivity.
                Class<?>[] paramTypes = { Context.class, belroNexActivity.class };
                // Returns before anything is cached, so a call made after setActivity can still
                // create the view.
                if (mActivity == null) {
                    return null;
                }
                
                // The view class needs a public constructor taking exactly (Context,
                // belroNexActivity). Otherwise the exception path stores null.
                Constructor<T> cxtor = viewClass.getConstructor(paramTypes);
                
                // Construct a new instance using the parameters provided.
                instance = cxtor.newInstance(mActivity.getBaseContext(), mActivity);
            } catch (Exception e) {
                // Failed, so null is put into the map and the result will be null.
                e.printStackTrace();
            }
            mViews.put(viewClassName, instance);
        }
        
        return (T) mViews.get(viewClassName);
    }
    
    /**
     * Clear the views hashmap so that on recreate the views are recreated properly.
     */
    public void clearViews() {
        // Each view gets onDestroy() before the map is emptied, so the next getView builds a new
        // instance. A failed creation left null in the map, which has nothing to destroy.
        for (belroNexBaseView view: mViews.values()) {
            if (view != null) view.onDestroy();
        }
        mViews.clear();
    }
    
    /**
     * Internal clear of all views and the activity reference.
     */
    private void clearInternal() {
        if (mViews != null) {
            for (belroNexBaseView view: mViews.values()) {
                if (view != null) view.onDestroy();
            }
            mViews.clear();
        }
        
        // This instance is unusable after this point; clear() drops it, so getInstance() makes a
        // new one.
        mViews = null;
        mActivity = null;
    }
    
    public static void clear() {
        if (mInstance != null) {
            mInstance.clearInternal();
        }
        mInstance = null;
    }
}
