/*
 * Device protocol commands to switch the light, plus the listener that receives state reports.
 */
package com.belroNex.Util.rooflight;

public interface IRooflightProtocol
{
    public void lightOn();

    public void lightOff();

    public void setLightListener(IRooflightListener listener);

}
