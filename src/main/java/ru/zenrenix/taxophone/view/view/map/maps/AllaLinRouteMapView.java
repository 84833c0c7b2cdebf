package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.views.MapView;

/**
 * The raster 2GIS map (its tiles on osmdroid), with the route line. The vector 2GIS map is
 * MapRouteView.
 */
public class AllaLinRouteMapView extends RouteMapView {
    private static final String TILES = "https://tile2.maps.2gis.com/tiles?x={x}&y={y}&z={z}&v=1";

    public AllaLinRouteMapView(Context context) {
        super(context);
    }

    @Override
    protected void setDataSource(MapView mapView) {
        mapView.setTileSource(new UrlTileSource("2gis", TILES));
        configureTileProvider();
    }
}
