/*
 * Builds an address from a map point: its title is the only-coordinates resource text, it has no
 * subtitle and its source is "map", so isOnlyCoordinates holds unless the point is exactly 0,0.
 */
package app.address3;

import mapmodel.GeoPoint2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Адрес, заданный только координатами точки на карте
 */
public class CoordinatesAddress extends AddressBeforeCreating {
    public CoordinatesAddress(GeoPoint2 geoPoint) {
        setTitle(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
        setSubtitle(null);
        setLatitude(geoPoint.getLatitude());
        setLongitude(geoPoint.getLongitude());
        setObtainedFrom("map");
    }
}
