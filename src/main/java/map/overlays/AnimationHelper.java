package map.overlays;

import android.content.Context;

import mapsettings.MapSettings;

import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;

/**
 * The map of a past order (its track, the driver's place in its chat): nothing to pick on it, so
 * geocoding is off.
 */
public class AnimationHelper extends MapProvider {
    public BaseMapView createMapView(Context context, BaseMapView.MapListener listener) {
        return createMap(context, listener);
    }

    @Override
    protected void configureMap(BaseMapView.MapListener listener) {
        if (map == null) {
            return;
        }

        map.setListener(listener);
        map.setCanGeocodeFromMapPosition(false);
        map.setCanGeocodeFromCurrentPosition(false);
        map.setDisplayType(BaseMapView.DisplayType.CREATE_ORDER);
        map.setShouldUseGeocoding(false);
        map.setMapInitialPosition(MapSettings.getInstance().getInitialPosition());
        map.markInitialized();
    }
}
