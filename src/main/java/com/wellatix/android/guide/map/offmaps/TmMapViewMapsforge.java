/*
 * Registers several named tile sources once when the class loads. It then builds a map view whose
 * tile provider chains a filesystem cache, a network downloader and an offline Mapsforge provider,
 * all built for the Mapsforge source. After construction, the view's tile source is switched by
 * name to the OSM-named source. Both name lookups rely on the static registration, which class
 * loading runs before any constructor.
 */
package com.wellatix.android.guide.map.offmaps;

import android.content.Context;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapView;

/**
 * A map view that registers the app's tile sources and uses a tile provider combining
 * filesystem cache, download and offline Mapsforge rendering.
 */
public class TmMapViewMapsforge extends MapView {

    /**
     * Looked up by name in TileSourceFactory after construction, so it must match a name
     * registered below.
     */
    private static String DEFAULT_RENDERER = "Wellatix-OSM";

    static {


        // The three sources share zoom 0 to 17, 256-pixel tiles and a .png ending, and the first
        // two differ only in their registered name.
        final XYTileSource TMTILE_WELLATIX = new XYTileSource("Wellatix", ResourceProxy.string.unknown, 0, 17, 256, ".png", "http://a.tile.openstreetmap.org/");
        final XYTileSource TMTILE_OSM = new XYTileSource("Wellatix-OSM", ResourceProxy.string.unknown, 0, 17, 256, ".png", "http://a.tile.openstreetmap.org/");
        final XYTileSource TMTILE_OS = new XYTileSource("Wellatix-OS", ResourceProxy.string.unknown, 0, 17, 256, ".png", "http://a.os.openstreetmap.org/sv/");

        // Registered under the name that CycleMapTileProvider looks up for its tile source.
        final MapsforgeOSMTileSource TMTILE_MAPS = new MapsforgeOSMTileSource("Wellatix-Mapsforge");

        TileSourceFactory.addTileSource(TMTILE_WELLATIX);
        TileSourceFactory.addTileSource(TMTILE_OSM);
        TileSourceFactory.addTileSource(TMTILE_OS);
        TileSourceFactory.addTileSource(TMTILE_MAPS); //Offline Mapsforge Tile Source
    }

    public TmMapViewMapsforge(final Context context, String mapfilePath) {
        // The tile provider is built before setTileSource, so it resolves "Wellatix-Mapsforge" on
        // its own; both lookups depend on the static registration.
        super(context, 256, new DefaultResourceProxyImpl(context), mapTileProvider(context));
        this.setTileSource(TileSourceFactory.getTileSource(DEFAULT_RENDERER));
    }

    private static MapTileProviderBase mapTileProvider(Context context) {
        return new CycleMapTileProvider(context);
    }

    /**
     * Tile provider for the view: the constructor adds its modules in the order filesystem,
     * download, offline Mapsforge, and the array tries them in that order.
     */
    private static class CycleMapTileProvider extends MapTileProviderArray implements
            IMapTileProviderCallback {

        /**
         * Separate from the outer constant, so the provider starts on the Mapsforge source while
         * the view is set to another.
         */
        private static String DEFAULT_RENDERER = "Wellatix-Mapsforge";

        public CycleMapTileProvider(final Context context) {
            this(context, TileSourceFactory.getTileSource(DEFAULT_RENDERER), new SimpleRegisterReceiver(context));
        }

        private CycleMapTileProvider(final Context context, final ITileSource tileSource, final IRegisterReceiver aRegisterReceiver) {
            super(tileSource, aRegisterReceiver);

            // The writer lets the downloader store fetched tiles in the cache that the filesystem
            // provider reads.
            final TileWriter tileWriter = new TileWriter();

            final MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(aRegisterReceiver, tileSource);
            mTileProviderList.add(fileSystemProvider);

            // The network check lets the downloader skip requests while the device has no
            // connection.
            final MapTileDownloader downloaderProvider = new MapTileDownloader(tileSource, tileWriter, new NetworkAvailabliltyCheck(context));
            mTileProviderList.add(downloaderProvider);

            final MapsforgeOSMDroidTileProvider offlineMapsTileProvider = new MapsforgeOSMDroidTileProvider();
            mTileProviderList.add(offlineMapsTileProvider);
        }
    }
}
