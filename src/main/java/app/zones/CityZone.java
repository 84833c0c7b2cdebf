/*
 * Describes a city zone as read by Gson from JSON: an id, a name, an outline polygon, a center
 * circle, nested company info, and selection and visibility flags. Two different notions of
 * identity coexist. equals and hashCode go by name, so such zones group together in hash sets.
 * isSameZoneAs goes by numeric id. The nested CityCircle holds a center and an integer radius. It
 * treats a zero coordinate as absent and can turn its center into an Android Location.
 */
package app.zones;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import geometry.Polygon;

public class CityZone {

    @SerializedName("id")
    private int zoneId;

    @SerializedName("name")
    private String zoneName;

    @SerializedName("polygon")
    private Polygon polygon;

    @SerializedName("city_circle")
    private CityCircle circle;

    @SerializedName("vtm_info")
    private VtmInfo vtmInfo;

    @SerializedName("is_selected")
    private boolean selected;

    @SerializedName("is_visible")
    private boolean visible;

    public VtmInfo getVtmInfo() {
        return vtmInfo;
    }

    public CityCircle getCircle() {
        return circle;
    }

    public int getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    @Override
    public boolean equals(final Object obj) {
        // Zones are equal when their names match, and two null names also match; ids are ignored
        // here.
        return obj instanceof CityZone && TextUtils.equals(zoneName, ((CityZone) obj).getZoneName());
    }

    @Override
    public int hashCode() {
        // Hashes the name only, with 0 for a null name, keeping it consistent with equals.
        return zoneName == null ? 0 : zoneName.hashCode();
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Compares ids only. Two zones with id 4 but different names are the same here yet unequal
     * under equals.
     */
    public boolean isSameZoneAs(CityZone zone) {
        if (zone == null) return false;
        return zoneId == zone.zoneId;
    }


    public boolean isVisible() {
        return visible;
    }

    public void setCircle(CityCircle circle) {
        this.circle = circle;
    }

    public void setZoneId(int id) {
        zoneId = id;
    }

    public void setZoneName(String name) {
        zoneName = name;
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        // Returns the bare name, which is null when the JSON had none.
        return zoneName;
    }

    public static class CityCircle {

        @SerializedName("latitude")
        private double latitude;

        @SerializedName("longitude")
        private double longitude;

        @SerializedName("radius")
        private int radius;

        public CityCircle(final double latitude, final double longitude, final int radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public boolean hasCoordinates() {
            // A zero in either coordinate counts as missing, so (55.7, 0.0) gives false.
            return latitude != 0. && longitude != 0.;
        }

        public double getLatitude() {
            return latitude;
        }

        public Location toLocation() {
            // The provider string is only a label. Only latitude and longitude are copied, and the
            // radius is not carried over.
            Location loc = new Location("dumb provider");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
            return loc;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getRadius() {
            return radius;
        }
    }
}
