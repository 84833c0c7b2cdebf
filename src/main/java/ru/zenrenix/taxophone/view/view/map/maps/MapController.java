package ru.zenrenix.taxophone.view.view.map.maps;

import app.zones.UserLocation;

import mapmodel.GeoPoint2;
import mapmodel.MarkerData;

/**
 * A map's camera and touch events, as a screen that shows a map listens to them.
 */
public interface MapController {

    interface Listener {
        void onCameraIdle();

        void onCameraMoveStarted();

        void onCameraMove();

        void onMapLoaded();

        void onMapClick();

        void onUserMapGesture();

        void onMarkerClick(MarkerData marker);

        void onLocationChanged(UserLocation location);

        void onMapPositionChanged(GeoPoint2 position);
    }
}
