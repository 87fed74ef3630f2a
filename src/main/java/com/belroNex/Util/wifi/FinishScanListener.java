/*
 * Callback that receives the list of ClientScanResult entries when a scan finishes.
 */
package com.belroNex.Util.wifi;

import java.util.ArrayList;

public interface FinishScanListener {
    public void onFinishScan(final ArrayList<ClientScanResult> clients);
}
