package com.belroNex.Util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathUtil
{
	/**
	 * Uses data/belronex/<name> on mounted external storage. Otherwise it uses the app cache folder,
	 * ignoring name. The folder is created if missing.
	 */
	public static File getCacheDirectory(Context ctx, String name)
	{
		File cacheDir = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File sdDir = Environment.getExternalStorageDirectory();
		    cacheDir = new File(sdDir, "data/belronex/" + name);
		}
		else
		{
			cacheDir = ctx.getCacheDir();
		}
		
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		
		return cacheDir;
	}

}
