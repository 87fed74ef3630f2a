/*
 * Callbacks OBDProtocol fires for each speed reading, a failed speed command, and a completed
 * reset.
 */
package com.belroNex.Util.obd;

public interface IOBDCommandListener {

    void speed(int kmh);

    void speedTimeout();

    void onConfigured();
}
