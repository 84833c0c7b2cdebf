package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;

import mapmodel.GeoPoint2;

/**
 * The order server's estimate for a draft: the cost, the distance and time of the trip, and the
 * route it counted along.
 */
public class OrderPreliminaryInfo {
    @SerializedName("cost")
    private double cost;
    @SerializedName("distance")
    private double distance;
    @SerializedName("duration")
    private long duration;
    @SerializedName("is_fixed")
    private boolean fixed;
    @SerializedName("source_time")
    private Integer sourceTime;
    @SerializedName("route")
    private GeoPoint2[] route;

    public double getCost() {
        return cost;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Minutes.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * The cost will not change on the way.
     */
    public boolean isFixed() {
        return fixed;
    }

    /**
     * Minutes until a car can be at the departure; null when it was not asked for.
     */
    public Integer getSourceTime() {
        return sourceTime;
    }

    public GeoPoint2[] getRoute() {
        return route;
    }

    public void setRoute(GeoPoint2[] route) {
        this.route = route;
    }
}
