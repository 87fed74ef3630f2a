/*
 * Snapshot built by MapDownloader.updateProgress: the two sizes are bytes of the file in progress,
 * and the two counts are files in the queue.
 */
package com.belroNex.Util;

public class MapDownloaderProgress
{
  public long TotalSize;
  public long DownloadedSize;
  public int FilesCount;
  public int FilesLeft;
  public String Error;

  public MapDownloaderProgress(long totalSize, long downloadedSize, int filesCount, int filesLeft, String error)  
  {
    TotalSize = totalSize;
    DownloadedSize = downloadedSize;
    FilesCount = filesCount; 
    FilesLeft = filesLeft;
    Error = error;
  }
}
