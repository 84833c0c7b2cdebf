package mapmodel;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * A line on the map through the order's points; its id tells the map views which line it is
 * (-104 the route, -106 the alternative route, -107 the crew's track). The map may store a
 * balanced copy of the points, spaced for an even animation. A secondary track is drawn still and
 * paler; the others are animated.
 */
public class OrderTrack extends MarkerData {
    private static final int SECONDARY_ALPHA = 128;

    private final GeoPoint2[] points;
    private GeoPoint2[] balancedPoints;
    private boolean secondary;

    public OrderTrack(GeoPoint2[] points, int id) {
        this.points = points;
        setId(id);
    }

    @Override
    public boolean isMarker() {
        return false;
    }

    public GeoPoint2[] getPoints() {
        return points;
    }

    /**
     * The points themselves until a balanced copy is stored.
     */
    public GeoPoint2[] getBalancedPoints() {
        return balancedPoints != null ? balancedPoints : points;
    }

    public void setBalancedPoints(GeoPoint2[] balancedPoints) {
        this.balancedPoints = balancedPoints;
    }

    public boolean isBalanced() {
        return balancedPoints != null;
    }

    public void setSecondary(boolean secondary) {
        this.secondary = secondary;
    }

    public boolean isAnimated() {
        return !secondary;
    }

    /**
     * In pixels.
     */
    public float getLineWidth() {
        return TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_line_width);
    }

    public int getLineColor() {
        int color = ContextCompat.getColor(TaxophoneApplication.instance(), R.color.route_color);
        return secondary ? ColorUtils.setAlphaComponent(color, SECONDARY_ALPHA) : color;
    }
}
