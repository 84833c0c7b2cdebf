package ru.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.MapView;

/**
 * The ripple RouteMapView draws around the departure: a flat marker whose icon grows, keeping its
 * current size in pixels.
 */
public class PulseOverlay extends ad.d_2 {
    private int pulseSize;

    public PulseOverlay(MapView mapView) {
        super(mapView);
    }

    public int getPulseSize() {
        return pulseSize;
    }

    public void setPulseSize(int pulseSize) {
        this.pulseSize = pulseSize;
    }
}
