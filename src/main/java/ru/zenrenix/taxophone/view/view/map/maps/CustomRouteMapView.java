package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.views.MapView;

import mapsettings.MapSettings;

/**
 * The company's own tile server (the custom_tiles_url setting) on osmdroid, with the route line.
 * Without the setting the map keeps the OSM tiles.
 */
public class CustomRouteMapView extends RouteMapView {
    public CustomRouteMapView(Context context) {
        super(context);
    }

    @Override
    protected void setDataSource(MapView mapView) {
        String url = MapSettings.getInstance().getCustomTilesUrl();
        if (url == null || url.isEmpty()) {
            super.setDataSource(mapView);
            return;
        }
        mapView.setTileSource(new UrlTileSource("custom", url));
        configureTileProvider();
    }
}
