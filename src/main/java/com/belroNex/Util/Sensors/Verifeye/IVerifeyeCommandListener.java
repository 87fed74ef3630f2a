/*
 * Callbacks the Verifeye protocol raises for sensor events, panics and heartbeats.
 */
package com.belroNex.Util.Sensors.Verifeye;

public interface IVerifeyeCommandListener {
	
	public void addEvent(char event_type,int on_off,long event_time);
	public void panic();
	public void timeout();

}
