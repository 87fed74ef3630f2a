/*
 * Light on/off callbacks; RoofLight implements them and rebroadcasts them to its registered
 * listeners.
 */
package com.belroNex.Util.rooflight;

public interface IRooflightListener
{
    public void lightOn();
    public void lightOff();

}
