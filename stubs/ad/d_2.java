// Shrunk name of osmdroid's Marker (org.osmdroid.views.overlay); each shrunk method hands on to the real one.
package ad;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class d_2 extends Marker {

    /** Marker.OnMarkerClickListener, with the marker typed as d_2 */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(d_2 marker, MapView mapView);
    }

    public d_2(MapView mapView) {
        super(mapView);
    }

    /** setId */
    public void A(String id) {
        setId(id);
    }

    /** getId */
    public String u() {
        return getId();
    }

    /** getIcon */
    public Drawable D() {
        return getIcon();
    }

    /** getPosition */
    public GeoPoint F() {
        return getPosition();
    }

    /** setAlpha */
    public void K(float alpha) {
        setAlpha(alpha);
    }

    /** setAnchor */
    public void L(float anchorU, float anchorV) {
        setAnchor(anchorU, anchorV);
    }

    /** setFlat */
    public void N(boolean flat) {
        setFlat(flat);
    }

    /** setIcon */
    public void O(Drawable icon) {
        setIcon(icon);
    }

    /** setInfoWindow */
    public void P(MarkerInfoWindow infoWindow) {
        setInfoWindow(infoWindow);
    }

    /** setOnMarkerClickListener */
    public void Q(OnMarkerClickListener listener) {
        setOnMarkerClickListener((marker, mapView) -> listener.onMarkerClick((d_2) marker, mapView));
    }

    /** setPosition */
    public void R(GeoPoint position) {
        setPosition(position);
    }
}
