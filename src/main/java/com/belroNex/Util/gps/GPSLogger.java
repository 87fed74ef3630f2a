/*
 * Appends debug text to per-name log files in the public Downloads directory. The first addLog for
 * a name creates the directory, opens the file, keeps its stream in mLogFiles and asks the media
 * scanner to index the file. Later calls for that name reuse the stream. destroy closes the
 * streams and empties the map.
 */
package com.belroNex.Util.gps;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class GPSLogger {
	/**
	 * One open stream per log name, kept until destroy.
	 */
	HashMap<String, OutputStream> mLogFiles = new HashMap<String, OutputStream>();
	private final Context mContext;
	
	public GPSLogger(Context context) {
		mContext = context;
	}
	
	public void addLog(String name, String data) {
		if(!mLogFiles.containsKey(name)) {
			File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// For example, name "gps" writes belronex.gps.log. The file is truncated the first time
			// each logger opens it.
			File file = new File(sdCard, "belronex." + name + ".log");

			try {
				sdCard.mkdirs();
				FileOutputStream w = new FileOutputStream(file);
				mLogFiles.put(name, w);
				
				MediaScannerConnection.scanFile(mContext, new String[] { file.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});
			} catch (IOException e) {
				// The stream is not stored, so the next call for this name tries to open the file
				// again.
				Log.w("ExternalStorage", "Error writing " + file, e);
				return;
			}
		}
		OutputStream out = mLogFiles.get(name);
		if(out == null) {
			return;
		}
		
		try {
			// Text is encoded with the platform default charset and written as given, with no
			// separator added.
			out.write(data.getBytes());
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void destroy() {
		if(mLogFiles != null) {
			try {
				for(OutputStream w : mLogFiles.values()) {
					if(w != null) {
						w.close();
					}
				}
				mLogFiles.clear();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
