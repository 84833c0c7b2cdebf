package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import app.address3.AddressBase;
import app.zones.CityZone;
import app.zones.VtmInfo;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

import mapmodel.GeoPoint2;

import mapsettings.MapSettings;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Where the user is, as the device last knew it.
 */
public class LocationProvider {
    private static final LocationProvider instance = new LocationProvider();

    public static LocationProvider getInstance() {
        return instance;
    }

    /**
     * The newer of the last GPS and network fixes; null without the location permission or
     * without a fix.
     */
    public Location getLastLocation() {
        Context context = TaxophoneApplication.instance();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * The company's default map position, for when the user's is unknown.
     */
    public GeoPoint2 getDefaultPosition() {
        return new GeoPoint2(MapSettings.getInstance().getDefaultLatitude(),
                MapSettings.getInstance().getDefaultLongitude());
    }

    /**
     * The city zone whose centre is nearest to the address, among the current company's zones or,
     * with allCompanies, every company's; null when no zone has a centre.
     */
    public CityZone getCityZone(AddressBase address, boolean allCompanies) {
        List<VtmInfo> companies = new ArrayList<>();
        if (allCompanies) {
            companies.addAll(AppConfig.getInstance().getVtms());
        } else if (AppConfig.getInstance().getCurrentVtm() != null) {
            companies.add(AppConfig.getInstance().getCurrentVtm());
        }
        Location point = new Location("");
        point.setLatitude(address.getLatitude());
        point.setLongitude(address.getLongitude());
        CityZone nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (VtmInfo company : companies) {
            for (CityZone zone : company.getGeoObjects()) {
                CityZone.CityCircle center = zone.getCircle();
                if (center != null && center.hasCoordinates()) {
                    float distance = point.distanceTo(center.toLocation());
                    if (distance < nearestDistance) {
                        nearest = zone;
                        nearestDistance = distance;
                    }
                }
            }
        }
        return nearest;
    }
}
