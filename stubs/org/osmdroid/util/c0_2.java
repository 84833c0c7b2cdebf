// Shrunk name of osmdroid's TileSystem (org.osmdroid.util).
package org.osmdroid.util;

public final class c0_2 {
    private c0_2() {
    }

    /** GroundResolution: metres per pixel at this latitude and zoom */
    public static double c(double latitude, double zoomLevel) {
        return TileSystem.GroundResolution(latitude, zoomLevel);
    }
}
