/*
 * Receives status changes; StatusProvider implements it and relays each change to its own
 * listeners.
 */
package com.belroNex.Util.statusprovider;

public interface IStatusProviderListener
{
    public void onStatusChanged(Status status);
}
