// Shrunk name of osmdroid's TileSourceFactory (org.osmdroid.tileprovider.tilesource).
package xc;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public final class f_2 {
    /** MAPNIK, the default tile source */
    public static final OnlineTileSourceBase a = TileSourceFactory.MAPNIK;

    private f_2() {
    }
}
