/*
 * Declares the callback through which a Yelo device reports meter state changes.
 */
package com.belroNex.Util.Meter.Yelo;

import com.belroNex.Util.Meter.belroNexMeterState;

public interface IYeloMeterStatusListener {
    void onStateChanged(belroNexMeterState status);
}
