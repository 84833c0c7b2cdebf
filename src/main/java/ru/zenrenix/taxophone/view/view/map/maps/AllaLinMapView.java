package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

/**
 * The raster 2GIS map without the distance matrix: no road route to draw, so no route line.
 */
public class AllaLinMapView extends AllaLinRouteMapView {
    public AllaLinMapView(Context context) {
        super(context);
    }

    @Override
    protected boolean shouldShowRoute() {
        return false;
    }
}
