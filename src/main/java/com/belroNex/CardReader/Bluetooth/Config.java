/*
 * Wraps a string map of Bluetooth card reader settings, holding the device address under the
 * ADDRESS key. A null map is replaced by an empty HashMap. Otherwise the caller's own map is used,
 * so setAddress writes into it and getMap returns that same map.
 */
package com.belroNex.CardReader.Bluetooth;

import java.util.HashMap;
import java.util.Map;

public class Config {

    public Config(Map<String, String> map){
        if (map == null)
            mConfig = new HashMap<String, String>();
        else
            mConfig = map;
    }
    private static final String ADDRESS = "ADDRESS";
    private final Map<String, String> mConfig;

    public String getAddress()
    {
        if ( mConfig.containsKey(ADDRESS) )
            return mConfig.get(ADDRESS);
        return null;
    }

    public void setAddress(String address)
    {
        mConfig.put(ADDRESS, address);
    }

    public Map<String, String> getMap()
    {
        return mConfig;
    }
}
