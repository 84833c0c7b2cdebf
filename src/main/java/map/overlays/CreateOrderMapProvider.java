/*
 * Configures the order-creation map: moving the map picks the departure address, with coordinate
 * correction and geocoding on. The starting point depends on whether promo is enabled. Without
 * promo it is the device's last known location or the provider's default. With promo it is the
 * order's destination when that has coordinates. Nothing is configured when no map view exists.
 */
package map.overlays;

import android.location.Location;

import app.address3.AddressBeforeCreating;

import app.order.OrderManager;

import location.LocationProvider;

import mapmodel.GeoPoint2;
import il.SavedAddressType;

import promo.PromoManager;

import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;

public class CreateOrderMapProvider extends MapProvider {
    /**
     * Falls back to LocationProvider's default position when no last location is known.
     */
    private GeoPoint2 currentPosition() {
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) {
            return new GeoPoint2(location.getLatitude(), location.getLongitude());
        }
        return LocationProvider.getInstance().getDefaultPosition();
    }

    @Override
    protected void configureMap(BaseMapView.MapListener listener) {
        if (map == null) {
            return;
        }

        map.setListener(listener);
        map.setDisplayType(BaseMapView.DisplayType.CREATE_ORDER);
        map.setAddressTypeToSelectByMoving(SavedAddressType.DEPARTURE);
        map.setShouldUseCoordinatesCorrection(true);
        map.setShouldUseGeocoding(true);
        map.markInitialized();

        if (!PromoManager.getInstance().isEnabled()) {
            map.setMapInitialPosition(currentPosition());
            // The device's position is looked up only for a new order without a departure, as in focusOnSelectedAddress
            map.setCanGeocodeFromCurrentPosition(OrderManager.getInstance().getDeparture() == null);
        } else {
            // A destination without coordinates leaves the initial position unset, and
            // current-position geocoding is not set in this branch.
            AddressBeforeCreating destination = OrderManager.getInstance().getDestinationAddress();
            if ((destination != null) && destination.hasCoordinates()) {
                map.setMapInitialPosition(new GeoPoint2(destination.getLatitude(), destination.getLongitude()));
            }
        }
    }
}
