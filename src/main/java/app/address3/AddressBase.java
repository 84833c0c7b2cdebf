package app.address3;

import android.text.TextUtils;

import app.util.Coordinate;

/**
 * A point of a route: its title and subtitle and where it is. It is valid with a title and
 * coordinates.
 */
public abstract class AddressBase implements Coordinate {

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract void setLatitude(double latitude);

    public abstract void setLongitude(double longitude);

    /**
     * Exactly 0,0 counts as no coordinates.
     */
    public boolean hasCoordinates() {
        return getLatitude() != 0d || getLongitude() != 0d;
    }

    @Override
    public boolean isValid() {
        return hasCoordinates() && !TextUtils.isEmpty(getTitle());
    }
}
