package com.belroNex.Util;

import android.os.Environment;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Archive tile provider that reads the map archives (zip, sqlite, mbtiles, gemf) from every place
 * MapDownloader may have put them: the osmdroid folder of each storage card and of /mnt/emmc, not
 * only of the primary card. The archives are looked up when the provider is made.
 */
public class belroNexMapTileFileArchiveProvider extends MapTileFileArchiveProvider {

	public belroNexMapTileFileArchiveProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource) {
		super(pRegisterReceiver, pTileSource, findArchives());
	}

	private static IArchiveFile[] findArchives() {
		List<File> folders = new ArrayList<File>();
		for (File storage : ExternalStorage.getAllStorageLocations().values())
			folders.add(new File(storage, "osmdroid"));
		folders.add(new File(Environment.getExternalStorageDirectory(), "osmdroid"));
		folders.add(new File("/mnt/emmc", "osmdroid"));

		List<IArchiveFile> archives = new ArrayList<IArchiveFile>();
		Set<String> seen = new HashSet<String>();
		for (File folder : folders) {
			File[] files = folder.listFiles();
			if (files == null)
				continue;
			for (File file : files) {
				if (!file.isFile() || !seen.add(canonical(file)))
					continue;
				IArchiveFile archive = ArchiveFileFactory.getArchiveFile(file);
				if (archive != null)
					archives.add(archive);
			}
		}
		return archives.toArray(new IArchiveFile[archives.size()]);
	}

	private static String canonical(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}
}
