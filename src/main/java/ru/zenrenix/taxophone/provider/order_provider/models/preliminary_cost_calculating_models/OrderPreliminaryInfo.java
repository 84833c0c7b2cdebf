package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;

import mapmodel.GeoPoint2;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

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
    @SerializedName("costs")
    private CrewTypeCost[] costs;

    /**
     * The estimate's cost with one crew type.
     */
    public static class CrewTypeCost {
        @SerializedName("crew_group_id")
        private int crewTypeId;
        @SerializedName("cost")
        private double cost;

        public double getCost() {
            return cost;
        }

        /**
         * When a car of this type would be at the departure, in server time as yyyyMMddHHmmss.
         */
        @SerializedName("source_time")
        private String estimatedSourceTime;

        public String getEstimatedSourceTime() {
            return estimatedSourceTime;
        }

        @SerializedName("tariff_kind")
        private TariffKind tariffKind;

        /**
         * NORMAL when the server marked nothing.
         */
        public TariffKind getTariffKind() {
            return tariffKind == null ? TariffKind.NORMAL : tariffKind;
        }

        /**
         * The server's word on why the tariff is raised or lowered.
         */
        @SerializedName("tariff_comment")
        private String tariffComment;

        public String getTariffComment() {
            return tariffComment;
        }
    }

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

    /**
     * The cost with that crew type; the estimate's own cost when the server gave none for it.
     */
    public CrewTypeCost getCostFor(CrewType crewType) {
        if (costs != null && crewType != null && crewType.getId() != null) {
            for (CrewTypeCost typeCost : costs) {
                if (typeCost.crewTypeId == crewType.getId()) {
                    return typeCost;
                }
            }
        }
        CrewTypeCost own = new CrewTypeCost();
        own.cost = cost;
        return own;
    }

    public CrewTypeCost getCrewTypeInfo(CrewType crewType) {
        return getCostFor(crewType);
    }

    /**
     * How a crew type's cost stands against its usual tariff.
     */
    public enum TariffKind {
        @SerializedName("normal") NORMAL,
        @SerializedName("increased") INCREASED,
        @SerializedName("reduced") REDUCED
    }

    @SerializedName("has_prize")
    private boolean prize;

    /**
     * The order wins the client a prize.
     */
    public boolean hasPrize() {
        return prize;
    }

    /**
     * The cost is an estimate, not a fixed price.
     */
    public boolean isEstimated() {
        return !fixed;
    }
}
