// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.a.a.a;

import android.content.Context;

public class a {

    /**
     * The application context, so nothing the SDK keeps holds on to an activity.
     */
    public static Context a(Context context) {
        return context.getApplicationContext();
    }
}
