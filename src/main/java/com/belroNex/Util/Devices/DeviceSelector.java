/*
 * Shows device selection screens one at a time from a queue of requests keyed by screen name.
 * showDeviceSelector adds or replaces a request and calls showView, which shows the oldest request
 * when no screen is showing. When the user picks a device, the request's callback runs and the
 * head entry is removed. After 500 ms, on the provider's worker handler, showView shows the next
 * request. mCurrentScreen is non-null while a screen is showing.
 */
package com.belroNex.Util.Devices;

import com.belroNex.Util.WeakRunnable;
import com.belroNex.View.base.IDeviceSelectorViewProvider;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceSelector<D> {
    /**
     * Insertion order decides which request is shown next; putting an existing screen name
     * replaces its request but keeps its place.
     */
    private Map<String, DeviceSelected> mSelectors = Collections.synchronizedMap(new LinkedHashMap<String, DeviceSelected>());
    private IDeviceSelectorViewProvider mViewProvider;
    private String mCurrentScreen;

    public DeviceSelector(IDeviceSelectorViewProvider viewProvider) {
        mViewProvider = viewProvider;
    }

    public <D> void showDeviceSelector(String screen, IDeviceSelected<D> deviceSelected, Object data, Class viewClass) {
        mSelectors.put(screen, new DeviceSelected(deviceSelected, data, viewClass));
        showView();
    }

    private void showView() {
        boolean show = false;
        synchronized (mSelectors) {
            // Nothing happens while a screen is showing; entries at the head with a null or empty
            // name are removed until a usable one is found.
            if (mCurrentScreen == null) {
                Iterator<String> iterator = mSelectors.keySet().iterator();
                while (iterator.hasNext()) {
                    mCurrentScreen = iterator.next();
                    if (mCurrentScreen != null && mCurrentScreen.length() > 0) {
                        show = true;
                        break;
                    }
                    mCurrentScreen = null;
                    iterator.remove();
                }
            }
        }

        if (show && mCurrentScreen != null && mCurrentScreen.length() > 0) {
            final DeviceSelected deviceSelector = mSelectors.get(mCurrentScreen);
            mViewProvider.showDevicesView(new IDeviceSelected<Object>() {
                @Override
                public boolean deviceSelected(Object device) {
                    boolean result = deviceSelector.deviceSelected(device);
                    synchronized (mSelectors) {
                        if (mCurrentScreen != null) {
                            // Removes the first entry, which is the one shown, since showView
                            // removed every entry before it.
                            Iterator<String> iterator = mSelectors.keySet().iterator();
                            if (iterator.hasNext()) {
                                mCurrentScreen = null;
                                iterator.next();
                                iterator.remove();
                            }
                        }
                    }
                    // The next screen opens 500 ms later on the provider's worker handler.
                    mViewProvider.getWorkeHandler().postDelayed(new WeakRunnable<DeviceSelector>(DeviceSelector.this) {
                        @Override
                        public void run() {
                            mParent.get().showView();
                        }
                    }, 500);
                    return result;
                }
            }, mCurrentScreen, deviceSelector.Data, deviceSelector.ViewClass);
        }
    }

    private class DeviceSelected {
        public IDeviceSelected<D> Callback;
        public Object Data;
        public Class ViewClass;

        public DeviceSelected(IDeviceSelected callback, Object data, Class viewClass) {
            Callback = callback;
            Data = data;
            ViewClass = viewClass;
        }

        /**
         * Returns false when no callback was given; the device is cast to D without a type check.
         */
        public boolean deviceSelected(Object device) {
            if (Callback != null) {
                return Callback.deviceSelected((D) device);
            }
            return false;
        }
    }
}
