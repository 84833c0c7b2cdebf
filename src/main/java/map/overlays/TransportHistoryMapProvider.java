/*
 * Configures a map for special transport history: history marker display, no geocoding from the
 * map or the device position, and geocoding off. It reuses the create-order display type and
 * starts at MapSettings' initial position. Does nothing when no map view exists.
 */
package map.overlays;

import mapmodel.MapScreenType;

import mapsettings.MapSettings;

import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;

public class TransportHistoryMapProvider extends MapProvider {
    @Override
    protected void configureMap(BaseMapView.MapListener listener) {
        if (map == null) {
            return;
        }

        map.setMarkersDisplayingType(MapScreenType.SPECIAL_TRANSPORT_HISTORY);
        map.setListener(listener);

        map.setCanGeocodeFromMapPosition(false);
        map.setCanGeocodeFromCurrentPosition(false);
        map.setDisplayType(BaseMapView.DisplayType.CREATE_ORDER);
        map.setShouldUseCoordinatesCorrection(true);
        map.setShouldUseGeocoding(false);
        map.setMapInitialPosition(MapSettings.getInstance().getInitialPosition());
        map.markInitialized();
    }
}
