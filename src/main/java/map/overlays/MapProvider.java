/*
 * Creates and prepares the map view for a screen. createMap picks the view class from the map type
 * in MapSettings, hands the view to the subclass's configureMap, then calls initMapView on it and
 * returns it. The view sits in the package-visible field map, which subclasses share, and may be
 * null.
 */
package map.overlays;

import android.content.Context;

import mapsettings.MapSettings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.CustomMapView;
import ru.zenrenix.taxophone.view.view.map.maps.CustomRouteMapView;
import ru.zenrenix.taxophone.view.view.map.maps.AllaLinMapView;
import ru.zenrenix.taxophone.view.view.map.maps.AllaLinRouteMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapRouteView;
import ru.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import ru.zenrenix.taxophone.view.view.map.maps.RouteMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

public abstract class MapProvider {
    /**
     * Null when the map type is NONE or the vector 2GIS key is empty, so configureMap
     * implementations must check it first.
     */
    BaseMapView map;

    private void releaseMap() {
        if (map != null) {
            map.initMapView();
        }
    }

    private void createMapView(Context context) {
        MapSettings.MapType mapProvider = MapSettings.getInstance().getMapType();
        String allaLinToken = TaxophoneApplication.instance().getString(R.string.double_gis_map_api_key);

        // The vector 2GIS map cannot work without an API key
        if ((mapProvider == MapSettings.MapType.DOUBLE_GIS_VECTOR) && allaLinToken.isEmpty()) {
            map = null;
            return;
        }

        // When the distance matrix is on, DOUBLE_GIS, OSM and CUSTOM get AllaLinRouteMapView,
        // RouteMapView and CustomRouteMapView instead of their plain views.
        boolean isDistanceMatrixEnabled = MapSettings.getInstance().isDistanceMatrixEnabled();
        switch (mapProvider) {
            case DOUBLE_GIS_VECTOR: {
                map = new MapRouteView(context);
                break;
            } case DOUBLE_GIS: {
                map = isDistanceMatrixEnabled ? new AllaLinRouteMapView(context) : new AllaLinMapView(context);
                break;
            } case GOOGLE:
            case GOOGLE_SATELLITE: {
                map = new GoogleMapView(context);
                break;
            } case YANDEX: {
                map = new YandexMapView(context);
                break;
            } case OSM: {
                map = isDistanceMatrixEnabled ? new RouteMapView(context) : new OsmMapView(context);
                break;
            } case CUSTOM: {
                map = isDistanceMatrixEnabled ? new CustomRouteMapView(context) : new CustomMapView(context);
                break;
            } case NONE: {
                map = null;
                break;
            }
        }

        // The chosen type is stored on the view. For GOOGLE and GOOGLE_SATELLITE it is the only
        // thing that differs, since both use GoogleMapView.
        if (map != null) {
            map.setMapType(mapProvider);
        }
    }

    protected abstract void configureMap(BaseMapView.MapListener listener);

    /**
     * The order matters: the view is created, then configured by the subclass, and initMapView
     * runs last, after the listener and settings are in place. Returns null when no view was made.
     */
    public BaseMapView createMap(Context context, BaseMapView.MapListener listener) {
        createMapView(context);

        configureMap(listener);

        releaseMap();

        return map;
    }
}
