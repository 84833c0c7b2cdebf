/*
 * Configures a visible map for picking a favorite address, started at MapSettings' initial
 * position. Moving the map selects a departure-type address, with coordinate correction and
 * geocoding on. Does nothing when no map view exists.
 */
package map.overlays;

import il.SavedAddressType;

import mapsettings.MapSettings;

import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;

public class FavoriteAddressMapProvider extends MapProvider {
    @Override
    protected void configureMap(BaseMapView.MapListener listener) {
        if (map == null) {
            return;
        }

        map.setListener(listener);
        map.setDisplayType(BaseMapView.DisplayType.FAVORITE_ADDRESS);
        map.setAddressTypeToSelectByMoving(SavedAddressType.DEPARTURE);
        map.setShouldUseCoordinatesCorrection(true);
        map.setShouldUseGeocoding(true);
        map.setMapVisible(true);
        map.setMapInitialPosition(MapSettings.getInstance().getInitialPosition());
        map.markInitialized();
    }
}
