/*
 * Shows a DevicesView of the given class with a selection listener, name and data, and supplies a
 * worker Handler.
 */
package com.belroNex.View.base;

import android.os.Handler;

import com.belroNex.Util.Devices.IDeviceSelected;
import com.belroNex.Views.DevicesView;

public interface IDeviceSelectorViewProvider {
	<D, V extends DevicesView> void showDevicesView(IDeviceSelected<D> listener, String name, Object data, Class<V>  clazz);
    Handler getWorkeHandler();
}
