package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

/**
 * The OSM map without the distance matrix: no road route to draw, so no route line.
 */
public class OsmMapView extends RouteMapView {
    public OsmMapView(Context context) {
        super(context);
    }

    @Override
    protected boolean shouldShowRoute() {
        return false;
    }
}
