// Shrunk name of osmdroid's Polyline (org.osmdroid.views.overlay); each shrunk method hands on to the real one.
package ad;

import android.graphics.Paint;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class j_2 extends Polyline {

    /** getOutlinePaint */
    public Paint J() {
        return getOutlinePaint();
    }

    /** setInfoWindow */
    public void P(InfoWindow infoWindow) {
        setInfoWindow(infoWindow);
    }

    /** setPoints */
    public void R(List<GeoPoint> points) {
        setPoints(points);
    }
}
