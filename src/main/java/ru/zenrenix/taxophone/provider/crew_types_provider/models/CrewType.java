/*
 * Gson fills each field from the server's JSON by its @SerializedName key; the transient fields
 * are skipped and are set by the app afterwards through their setters. Nearly every boolean
 * accessor is a test for one string in the features list through hasFeature, and several accessors
 * are aliases that read the same field or feature. Kind is read only through getGroupProperties,
 * so a missing kind counts as NORMAL in every is-kind test. equals and hashCode both rest on id
 * alone, so types can be kept in sets and maps keyed by their server id.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import app.order2.OrderOption;
import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * A crew type (tariff) as the server's tariffs list gives it. Its switches come as feature names
 * in "features"; a type without a feature has it off. Types are equal when their ids are.
 */
public class CrewType {

    /** What kind of service a crew type is; a missing kind is NORMAL. */
    public enum CrewGroupProperties {
        @SerializedName("normal") NORMAL,
        @SerializedName("bus") BUSES,
        @SerializedName("partner") PARTNER,
        @SerializedName("frame_partner") FRAME_PARTNER,
        @SerializedName("delivery") DELIVERY,
        @SerializedName("super_group") SUPER_GROUP
    }

    @SerializedName("id")
    Integer id;

    @SerializedName("name")
    String name;

    /**
     * May be null after parsing; read it through getGroupProperties rather than directly.
     */
    @SerializedName("kind")
    CrewGroupProperties kind;

    /** The super group this type belongs to, if any. */
    @SerializedName("parent_id")
    Integer parentId;

    /**
     * Primitive fields such as sort, icon, min_cost and per_km stay 0 when the JSON omits them.
     */
    @SerializedName("sort")
    int sort;

    @SerializedName("icon")
    int icon;

    @SerializedName("min_cost")
    double minCost;

    @SerializedName("per_km")
    double perKm;

    @SerializedName("description")
    String description;

    @SerializedName("subtitle")
    String subtitle;

    @SerializedName("html")
    String html;

    @SerializedName("site_url")
    String siteUrl;

    @SerializedName("frame_url")
    String frameUrl;

    @SerializedName("image_url")
    String imageUrl;

    @SerializedName("icon_url")
    String iconUrl;

    /** Ids of the requirements (order options) this type offers. */
    @SerializedName("requirements")
    List<Integer> requirements;

    /**
     * Names are matched exactly, case included, by List.contains; a null list means the type has
     * no features.
     */
    @SerializedName("features")
    List<String> features;

    /** Filled in from the super group when the list is prepared. */
    transient String parentGroupName;

    /**
     * Null-safe: with features absent, every positive feature test returns false and the negated
     * ones, such as isVisible, isAvailable and hasPrice, return true.
     */
    public boolean hasFeature(String feature) {
        return features != null && features.contains(feature);
    }

    public Integer getId() {
        return id;
    }

    /** The crew group id the server takes in orders and requirements: the type's own id. */
    public Integer getGroupId() {
        return id;
    }

    public Integer getCrewGroupId() {
        return id;
    }

    /**
     * getName, getDisplayName, getTitle and getGroupName all return this same name field.
     */
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getGroupName() {
        return name;
    }

    public String getParentGroupName() {
        return parentGroupName;
    }

    public void setParentGroupName(String parentGroupName) {
        this.parentGroupName = parentGroupName;
    }

    public Integer getParentId() {
        return parentId;
    }

    public int getSort() {
        return sort;
    }

    public CrewGroupProperties getGroupProperties() {
        // Example: kind null or an unlisted string gives NORMAL, so isNormal() is true and isBus()
        // is false.
        return kind == null ? CrewGroupProperties.NORMAL : kind;
    }

    public String getDescription() {
        return description;
    }

    public String getTariffDescription() {
        return description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHtmlDescription() {
        return html;
    }

    public String getTariffHtml() {
        return html;
    }

    public String getHtmlContent() {
        return html;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getFrameUrl() {
        return frameUrl;
    }

    /** Never null: a type without a picture gives "". */
    public String getImageUrl() {
        return imageUrl == null ? "" : imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIconType() {
        return icon;
    }

    public int getIconIndex() {
        return icon;
    }

    public double getMinCost() {
        return minCost;
    }

    public double getMinimalCost() {
        return minCost;
    }

    public double getBaseCost() {
        return minCost;
    }

    public double getDefaultCost() {
        return minCost;
    }

    public List<Integer> getRequirements() {
        return requirements;
    }

    public boolean isNormal() {
        return getGroupProperties() == CrewGroupProperties.NORMAL;
    }

    public boolean isBus() {
        return getGroupProperties() == CrewGroupProperties.BUSES;
    }

    public boolean hasBusId() {
        return isBus();
    }

    public boolean isPartner() {
        // Both PARTNER and FRAME_PARTNER count as partner; isPartnerType gives the same answer.
        return getGroupProperties() == CrewGroupProperties.PARTNER
                || getGroupProperties() == CrewGroupProperties.FRAME_PARTNER;
    }

    public boolean isPartnerType() {
        return isPartner();
    }

    public boolean isDelivery() {
        return getGroupProperties() == CrewGroupProperties.DELIVERY;
    }

    public boolean isSuperGroup() {
        return getGroupProperties() == CrewGroupProperties.SUPER_GROUP;
    }

    public boolean isSuperType() {
        return isSuperGroup();
    }

    public boolean hasParentGroup() {
        return parentId != null;
    }

    public boolean isGroupMember() {
        return hasParentGroup();
    }

    public boolean isSubType() {
        return hasParentGroup();
    }

    public boolean isHidden() {
        // Tests the "hidden" feature, while isTariffVisible tests a different one, "hide_tariff",
        // so the two answers are independent.
        return hasFeature("hidden");
    }

    public boolean isVisible() {
        return !isHidden();
    }

    /** Flagged types are listed but cannot be ordered now. */
    public boolean isFlagged() {
        return hasFeature("flagged");
    }

    public boolean isFlagSet() {
        return isFlagged();
    }

    public boolean isDisabledForOrder() {
        return isFlagged();
    }

    public boolean isAvailable() {
        return !isFlagged();
    }

    public boolean isActive() {
        return isAvailable();
    }

    /** Not open to the current client. */
    public boolean isRestricted() {
        return hasFeature("restricted");
    }

    public boolean isSelectable() {
        // Both switches must be off: a type with only "restricted" is still isAvailable() but not
        // selectable.
        return !isFlagged() && !isRestricted();
    }

    public boolean isFixedCost() {
        // isFixedPrice, isExactCost and isCostPrefixHidden all read this same "fixed_cost"
        // feature.
        return hasFeature("fixed_cost");
    }

    public boolean isFixedPrice() {
        return isFixedCost();
    }

    public boolean isExactCost() {
        return isFixedCost();
    }

    public boolean isCostPrefixHidden() {
        return isFixedCost();
    }

    public boolean isPriceHidden() {
        // "hide_cost" and "no_price" are separate features, so isPriceVisible and hasPrice are
        // answered independently.
        return hasFeature("hide_cost");
    }

    public boolean isCostHidden() {
        return isPriceHidden();
    }

    public boolean isPriceVisible() {
        return !isPriceHidden();
    }

    public boolean isShowCost() {
        return !isPriceHidden();
    }

    public boolean hasNoPrice() {
        return hasFeature("no_price");
    }

    public boolean hasPrice() {
        return !hasNoPrice();
    }

    public boolean isManualCost() {
        return hasFeature("manual_cost");
    }

    public boolean isCostNotCalculated() {
        return isManualCost();
    }

    public boolean isPreliminaryCostDisabled() {
        return hasFeature("no_preliminary_cost");
    }

    public boolean isPriceDependsOnDistance() {
        // Read from per_km rather than from features: 0, a missing value or a negative rate all
        // give false.
        return perKm > 0;
    }

    public boolean hasBonus() {
        return hasFeature("bonus");
    }

    public boolean isCashless() {
        return hasFeature("cashless");
    }

    public boolean isWithoutDestination() {
        return hasFeature("without_destination");
    }

    public boolean hasNoRoute() {
        return hasFeature("no_route");
    }

    /** Addresses need no house number. */
    public boolean isNoBuild() {
        return hasFeature("no_build");
    }

    public boolean allowsMapOrder() {
        return hasFeature("map_order");
    }

    public boolean isInstant() {
        return hasFeature("instant");
    }

    public boolean isPreOrder() {
        return hasFeature("pre_order");
    }

    public boolean isDeferred() {
        return hasFeature("deferred");
    }

    public boolean isAutoDispatch() {
        return hasFeature("auto_dispatch");
    }

    public boolean isAudioBroadcast() {
        return hasFeature("audio_broadcast");
    }

    public boolean isPrivate() {
        return hasFeature("private");
    }

    public boolean isHourly() {
        return hasFeature("hourly");
    }

    public boolean isRental() {
        return hasFeature("rental");
    }

    public boolean isVoucher() {
        return hasFeature("voucher");
    }

    public boolean isOnHolding() {
        return hasFeature("on_holding");
    }

    public boolean hasCustomIcons() {
        return hasFeature("custom_icons");
    }

    public boolean isOrderPanelHidden() {
        return hasFeature("hide_order_panel");
    }

    public boolean isSingleCrew() {
        return hasFeature("single_crew");
    }

    public boolean isGroupCrew() {
        return hasFeature("group_crew");
    }

    public boolean isExpandable() {
        return hasFeature("expandable");
    }

    public boolean hasOptions() {
        // Looks at requirements rather than at a feature: a null or empty list gives false.
        return requirements != null && !requirements.isEmpty();
    }

    public boolean isGeneric() {
        return hasFeature("generic");
    }

    public boolean isSpecialTransport() {
        return hasFeature("special_transport");
    }

    public boolean isCustomCrew() {
        return hasFeature("custom");
    }

    public boolean isTariffVisible() {
        return !hasFeature("hide_tariff");
    }

    public boolean hasWebPage() {
        // && binds tighter than ||, so this is true when either URL is non-null and non-empty; an
        // empty siteUrl with a set frameUrl still counts.
        return siteUrl != null && !siteUrl.isEmpty() || frameUrl != null && !frameUrl.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        // Only ids are compared, so two parsed copies of one tariff with different names or
        // features are equal; two types with null ids are equal too.
        return obj instanceof CrewType && Objects.equals(id, ((CrewType) obj).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the id itself is the hash, and a null id hashes to 0, the same
        // as id 0, without the two being equal.
        return id == null ? 0 : id;
    }

    /**
     * Three pictures indexed from 0, while icon types count from 1.
     */
    private static final int[] ICONS = {R.drawable.ic_crew_type_1, R.drawable.ic_crew_type_2, R.drawable.ic_crew_type_3};

    /**
     * The car picture of an icon type (from 1); types past the known ones draw the first.
     */
    public static int getIconResource(int iconType) {
        // Example: iconType 2 gives ICONS[1], ic_crew_type_2; 0, a negative number or 4 and above
        // fall back to ICONS[0].
        return iconType >= 1 && iconType <= ICONS.length ? ICONS[iconType - 1] : ICONS[0];
    }

    public static Bitmap getIconBitmap(int iconType) {
        // Goes through getIconResource, so an unknown icon type still yields the first picture.
        return BitmapUtils.createScaledBitmap(getIconResource(iconType), 1f);
    }

    public void setKind(CrewGroupProperties kind) {
        // Replaces the parsed kind; null is allowed and reads as NORMAL.
        this.kind = kind;
    }

    /** Whether orders with this type may carry requirements; set by the app, not sent by the server. */
    transient boolean requirementsEnabled = true;

    /**
     * Gson never sets this transient field; since CrewType has a no-argument constructor, parsed
     * types start with the initializer's true until this is called.
     */
    public void setRequirementsEnabled(boolean requirementsEnabled) {
        this.requirementsEnabled = requirementsEnabled;
    }

    /**
     * Transient, so it is neither read from nor written to JSON; it holds whatever list
     * setOrderOptions was last given.
     */
    private transient List<OrderOption> orderOptions;

    /**
     * The order's options the type's cost is worked out with.
     */
    public void setOrderOptions(List<OrderOption> orderOptions) {
        this.orderOptions = orderOptions;
    }
}
