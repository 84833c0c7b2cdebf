package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

/**
 * The custom map without the distance matrix: no road route to draw, so no route line.
 */
public class CustomMapView extends CustomRouteMapView {
    public CustomMapView(Context context) {
        super(context);
    }

    @Override
    protected boolean shouldShowRoute() {
        return false;
    }
}
