/*
 * Callback that receives each progress snapshot from MapDownloader.
 */
package com.belroNex.Util;

public interface MapDownloaderListener
{
  void run(MapDownloaderProgress progress);
}
