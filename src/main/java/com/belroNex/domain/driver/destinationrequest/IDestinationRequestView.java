/*
 * View contract supplying the zone list as a promise that fails with a string.
 */
package com.belroNex.domain.driver.destinationrequest;

import com.belroNex.API.Entities.Zone;
import com.belroNex.Util.promises.Promise;

public interface IDestinationRequestView {
    Promise<Zone[], String> getZones();
}
