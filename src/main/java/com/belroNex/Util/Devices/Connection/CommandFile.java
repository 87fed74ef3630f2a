/*
 * Holds four strings describing a file attached to a command, fixed at construction; Command's
 * file getters read them and return null when no file is attached.
 */
package com.belroNex.Util.Devices.Connection;

public class CommandFile {
	
	private String mName;
	private String mPath;
	private String mExtra;
    private String mFileName;

	public CommandFile(String path, String name, String extra, String fileName) {
		mPath = path;
		mName = name;
		mExtra = extra;
	    mFileName = fileName;
	}
    
	public String getPath() {
		return mPath;
	}

	public String getName() {
		return mName;
	}
	
	public String getExtra() {
		return mExtra;
	}
	
	public String getFileName() {
		return mFileName;
	}
}
