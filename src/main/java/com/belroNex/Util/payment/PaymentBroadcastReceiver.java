/*
 * Forwards every received payment broadcast to the current payment device, cast to
 * ExternalAppPaymentDevice, and does nothing when no device instance exists.
 */
package com.belroNex.Util.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PaymentBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (PaymentDevice.getInstance() == null)
            return;

        ((ExternalAppPaymentDevice) PaymentDevice.getInstance()).resultReceived(intent);
    }

}
