package location;

import android.location.Location;

import java.util.List;

import app.address3.AddressBeforeCreating;
import app.zones.CityZone;
import app.zones.VtmInfo;

import vtm.VtmGroupProvider;

/**
 * Whether the start sequence knows the user's city. Detection counts only once the first
 * location attempt (a fix, its timeout or no GPS) has finished.
 */
public class CityDetector {
    private static final CityDetector instance = new CityDetector();

    private boolean initialLoadFinished;

    public static CityDetector getInstance() {
        return instance;
    }

    public void setInitialLoadFinished(boolean finished) {
        initialLoadFinished = finished;
    }

    /**
     * A city zone is current, chosen by the user or found for the location.
     */
    public boolean isCitySelected() {
        return VtmGroupProvider.getInstance().getCurrentZone() != null;
    }

    public boolean isCityDetected() {
        return initialLoadFinished && isCitySelected();
    }

    /**
     * The city zone the address lies in (see the point's findCity); null for an address without
     * coordinates.
     */
    public CityZone findCity(AddressBeforeCreating address, boolean currentVtmOnly) {
        return address != null && address.hasCoordinates()
                ? findCity(address.getLatitude(), address.getLongitude(), currentVtmOnly) : null;
    }

    /**
     * The first city zone, of the current company or of all known ones, whose circle holds the
     * point; null when none does.
     */
    public CityZone findCity(double latitude, double longitude, boolean currentVtmOnly) {
        VtmInfo current = VtmGroupProvider.getInstance().getCurrentVtm();
        float[] distance = new float[1];
        for (VtmInfo vtm : VtmGroupProvider.getInstance().getVtms()) {
            List<CityZone> zones = vtm.getGeoObjects();
            if (zones == null || currentVtmOnly && !vtm.equals(current)) {
                continue;
            }
            for (CityZone zone : zones) {
                CityZone.CityCircle circle = zone.getCircle();
                if (circle != null && circle.hasCoordinates()) {
                    Location.distanceBetween(latitude, longitude, circle.getLatitude(), circle.getLongitude(), distance);
                    if (distance[0] <= circle.getRadius()) {
                        return zone;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The next start detects the city again.
     */
    public void resetDetection() {
        initialLoadFinished = false;
    }
}
