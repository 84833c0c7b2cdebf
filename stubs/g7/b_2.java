// Shrunk name of com.google.maps.android.SphericalUtil (android-maps-utils).
package g7;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

public final class b_2 {
    private b_2() {
    }

    public static double b(LatLng from, LatLng to) {
        return SphericalUtil.computeDistanceBetween(from, to);
    }

    public static LatLng c(LatLng from, double distance, double heading) {
        return SphericalUtil.computeOffset(from, distance, heading);
    }
}
