/*
 * Lets a device protocol report status changes to a StatusProvider listener.
 */
package com.belroNex.Util.statusprovider;

public interface IStatusProviderProtocol
{
    void setStatusListener(IStatusProviderListener listener);
}
