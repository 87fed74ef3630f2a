/*
 * Base for views that list devices of type D. show takes a selection callback, a title and an
 * extra value.
 */
package com.belroNex.Views;

import android.content.Context;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Util.Devices.IDeviceSelected;

public abstract class DevicesView<D> extends belroNexBaseView {
    public DevicesView(Context context, belroNexActivity activity) {
        super(context, activity);
    }

    public abstract void show(IDeviceSelected<D> deviceSelected, String title, Object extra);

}
