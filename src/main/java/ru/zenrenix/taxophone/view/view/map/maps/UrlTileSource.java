package ru.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Tiles from a URL template: {z}, {x} and {y} take the tile's zoom and place. The name keeps each
 * source's tiles apart in the cache.
 */
class UrlTileSource extends OnlineTileSourceBase {
    private final String template;

    UrlTileSource(String name, String template) {
        super(name, 0, 19, 256, ".png", new String[]{template});
        this.template = template;
    }

    @Override
    public String getTileURLString(long index) {
        return template.replace("{z}", String.valueOf(MapTileIndex.getZoom(index)))
                .replace("{x}", String.valueOf(MapTileIndex.getX(index)))
                .replace("{y}", String.valueOf(MapTileIndex.getY(index)));
    }
}
