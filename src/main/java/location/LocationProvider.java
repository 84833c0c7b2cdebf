package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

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
}
