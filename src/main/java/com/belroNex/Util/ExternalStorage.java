package com.belroNex.Util;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the storage cards of the device.
 */
public class ExternalStorage {

	public static final String SD_CARD = "sdCard";
	public static final String EXTERNAL_SD_CARD = "externalSdCard";

	/**
	 * The primary card under "sdCard" when it is mounted, and a removable card under
	 * "externalSdCard" when one is found, from SECONDARY_STORAGE or else among the volumes under
	 * /storage.
	 */
	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> locations = new HashMap<String, File>();

		File primary = Environment.getExternalStorageDirectory();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && primary != null && primary.isDirectory())
			locations.put(SD_CARD, primary);

		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				File dir = new File(path);
				if (isCard(dir, primary)) {
					locations.put(EXTERNAL_SD_CARD, dir);
					return locations;
				}
			}
		}

		File[] volumes = new File("/storage").listFiles();
		if (volumes != null) {
			for (File dir : volumes) {
				if (dir.getName().equals("emulated") || dir.getName().equals("self"))
					continue;
				if (isCard(dir, primary) && isRemovable(dir)) {
					locations.put(EXTERNAL_SD_CARD, dir);
					break;
				}
			}
		}
		return locations;
	}

	/**
	 * The platform throws for a folder that is no storage volume; that folder is no card.
	 */
	private static boolean isRemovable(File dir) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return true;
		try {
			return Environment.isExternalStorageRemovable(dir);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean isCard(File dir, File primary) {
		return dir.isDirectory() && dir.canRead() && (primary == null || !dir.getAbsolutePath().equals(primary.getAbsolutePath()));
	}
}
