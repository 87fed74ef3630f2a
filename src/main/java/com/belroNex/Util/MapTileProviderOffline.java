/*
 * An osmdroid tile provider that reads tiles only from modules working on local data. It defaults
 * to osmdroid's default tile source, and to a SimpleRegisterReceiver when it is built from a
 * Context. The third constructor adds a filesystem tile provider first and then an archive
 * provider, and MapTileProviderArray asks its providers in list order. No download module is
 * added.
 */
package com.belroNex.Util;

import android.content.Context;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderOffline extends MapTileProviderArray implements IMapTileProviderCallback {

    public MapTileProviderOffline(final Context pContext) {
            this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
    }

    public MapTileProviderOffline(final Context pContext, final ITileSource pTileSource) {
            this(new SimpleRegisterReceiver(pContext), pTileSource);
    }

    public MapTileProviderOffline(final IRegisterReceiver pRegisterReceiver,
            final ITileSource pTileSource) {
            super(pTileSource, pRegisterReceiver);
            MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(pRegisterReceiver, pTileSource);
            mTileProviderList.add(fileSystemProvider);
            
            belroNexMapTileFileArchiveProvider fileArchiveProvider = new belroNexMapTileFileArchiveProvider(pRegisterReceiver, pTileSource);
            mTileProviderList.add(fileArchiveProvider);
    }
}
