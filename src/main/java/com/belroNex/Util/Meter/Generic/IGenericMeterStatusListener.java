package com.belroNex.Util.Meter.Generic;

import com.belroNex.Util.Meter.belroNexMeterState;

/**
 * Callback for meter state changes. belroNexMeterManagerInstance registers itself as one with its
 * connection service.
 */
public interface IGenericMeterStatusListener {
	void onStateChanged(belroNexMeterState state);
}
