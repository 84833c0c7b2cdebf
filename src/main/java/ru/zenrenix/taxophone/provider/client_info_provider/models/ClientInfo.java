/*
 * Maps the server's client info for one account through Gson's field annotations, then derives
 * from it what the app may show and allow. Raw values such as the id, type, balances and limits,
 * card, groups, employees and features are read straight from the JSON. Most of the short methods
 * are aliases over a few checks: the account type, hasFeature over the features list, and
 * comparisons of the numeric limits with zero. Fields absent from the JSON keep Java defaults (0,
 * false, null), so the has-limit checks are false and the lists read as empty through their
 * null-guarded checks.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One account the signed-in client can order on, as the server's client info gives it: the
 * client's own (personal), a company's (corporate) or a family account the client is a member of.
 * The account's switches come as feature names in "features"; an account without a feature has it
 * off. Accounts are equal when their ids are.
 */
public class ClientInfo {

    /**
     * Gson maps each "type" string to a constant by its SerializedName; an absent or unrecognised
     * string leaves type null, which isOther reports.
     */
    public enum ClientType {
        @SerializedName("personal") INDIVIDUAL,
        @SerializedName("corporate") ENTITY,
        @SerializedName("family_member") FAMILY
    }

    /** A saved (favourite) address of the client. */
    public static class Favourite {
        @SerializedName("title")
        String title;

        @SerializedName("subtitle")
        String subtitle;

        /** The name of the place, for a point of interest. */
        @SerializedName("poi_name")
        String poiName;

        /** The client's own name for the address, e.g. "Home". */
        @SerializedName("name")
        String name;

        @SerializedName("entrance")
        String entrance;

        @SerializedName("lat")
        double latitude;

        @SerializedName("lon")
        double longitude;

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        /**
         * For a point of interest these two shift the lines: the place name becomes the title and
         * the address title becomes the subtitle.
         */
        public String getTitleFromPoiAddress() {
            return poiName;
        }

        public String getSubtitleFromPoiAddress() {
            return title;
        }

        public String getName() {
            return name;
        }

        public String getEntrance() {
            return entrance;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public boolean isPoi() {
            return poiName != null && !poiName.isEmpty();
        }

        /**
         * An address counts as empty only when both title and subtitle are null or empty; a
         * subtitle alone is enough to keep it.
         */
        public boolean isEmptyAddress() {
            return (title == null || title.isEmpty()) && (subtitle == null || subtitle.isEmpty());
        }

        /**
         * No-argument constructor for Gson, which then fills the annotated fields from JSON.
         */
        public Favourite() {
        }

        /** The saved address as it is sent to the server. */
        public Favourite(address.history.HistoryAddress address) {
            // poiName is not copied here, so a favourite built from a history address reports
            // isPoi false.
            title = address.getTitle();
            subtitle = address.getSubtitle();
            name = address.getName();
            entrance = address.getEntrance();
            latitude = address.getLatitude();
            longitude = address.getLongitude();
        }
    }

    /** A member of the client's family account. */
    public static class Employee {
        @SerializedName("id")
        int id;

        @SerializedName("name")
        String name;

        @SerializedName("phone")
        String phone;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }

    /**
     * The account id; the getters expose it as an int, as a decimal string and as a double, and
     * equals and hashCode use it alone.
     */
    @SerializedName("client_id")
    int id;

    @SerializedName("type")
    ClientType type;

    @SerializedName("phone")
    String phone;

    @SerializedName("name")
    String name;

    @SerializedName("address")
    String address;

    @SerializedName("rating")
    double rating;

    /**
     * balance and bonus are read as plain numbers; hasBalance and hasBonuses count only values
     * above zero, so a zero or negative amount reads as none.
     */
    @SerializedName("balance")
    double balance;

    @SerializedName("bonus")
    double bonus;

    /** The least a cashless account may hold. */
    @SerializedName("min_limit")
    double minLimit;

    /** The most a cashless account may spend. */
    @SerializedName("balance_limit")
    double balanceLimit;

    /** The most bonuses may pay of one order. */
    @SerializedName("bonus_max_payment")
    double bonusMaxPayment;

    /**
     * Read only through getBonusMinLimit; no has-check compares it with zero.
     */
    @SerializedName("bonus_min_payment")
    double bonusMinPayment;

    /** Bonus amounts go in multiples of this. */
    @SerializedName("bonus_step")
    double bonusStep;

    /** The group (e.g. a company department) whose cards the account pays with. */
    @SerializedName("group_code")
    String groupCode;

    /**
     * Owner and group ids come as strings and are passed on unchanged; none of the checks in this
     * class read them.
     */
    @SerializedName("owner_id")
    String ownerId;

    @SerializedName("group_id")
    String groupId;

    @SerializedName("tariff_id")
    String tariffId;

    /**
     * hasCards looks only at this value being non-empty, and getClientSlot returns it too;
     * cardToken plays no part in either.
     */
    @SerializedName("card_id")
    String cardId;

    @SerializedName("card_token")
    String cardToken;

    /** The crew types (crew group ids) the account may order; empty means all. */
    @SerializedName("crew_groups")
    List<Integer> crewGroupIds;

    /**
     * Members of the family account; hasFamilyMembers and isFamilyOwner need this list to be
     * non-null and non-empty.
     */
    @SerializedName("employees")
    List<Employee> employees;

    /**
     * Feature names as the server lists them; membership is exact and case-sensitive, by
     * List.contains.
     */
    @SerializedName("features")
    List<String> features;

    /**
     * A null list answers false, so when no features are sent every positive switch is off, while
     * the negated ones (isCashAllowed, isBalanceEnabled, isUseCurrency) are on.
     */
    public boolean hasFeature(String feature) {
        return features != null && features.contains(feature);
    }

    public int getId() {
        return id;
    }

    /**
     * This and the next three getters return the id as its decimal string, e.g. 42 gives "42"; a
     * missing client_id gives "0".
     */
    public String getClientId() {
        return String.valueOf(id);
    }

    public String getEntityId() {
        return String.valueOf(id);
    }

    public String getUid() {
        return String.valueOf(id);
    }

    public String getToken() {
        return String.valueOf(id);
    }

    public ClientType getClientType() {
        return type;
    }

    public ClientType getAccountKind() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getAccountName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getClientPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public double getRating() {
        return rating;
    }

    public String getGroupCode() {
        return groupCode;
    }

    /**
     * A group counts only when its code is a non-empty string.
     */
    public boolean hasGroup() {
        return groupCode != null && !groupCode.isEmpty();
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTariffId() {
        return tariffId;
    }

    public String getCardId() {
        return cardId;
    }

    public String getClientSlot() {
        return cardId;
    }

    public String getCardToken() {
        return cardToken;
    }

    public List<Integer> getCrewGroupIds() {
        return crewGroupIds;
    }

    public List<Integer> getAllowedCrewTypes() {
        return crewGroupIds;
    }

    /**
     * isCrewTypesRestricted and isCrewClient both return this same check.
     */
    public boolean hasCrewGroupFilter() {
        return crewGroupIds != null && !crewGroupIds.isEmpty();
    }

    public boolean isCrewTypesRestricted() {
        return hasCrewGroupFilter();
    }

    public boolean isCrewClient() {
        return hasCrewGroupFilter();
    }

    public List<Employee> getEmployees() {
        return employees;
    }

    public boolean hasFamilyMembers() {
        return employees != null && !employees.isEmpty();
    }

    public double getBalance() {
        return balance;
    }

    public double balance() {
        return balance;
    }

    /**
     * Strictly above zero: a balance of 0 or below is reported as none.
     */
    public boolean hasBalance() {
        return balance > 0;
    }

    /**
     * Returns the int id widened to a double.
     */
    public double getAccountId() {
        return id;
    }

    public double getBonus() {
        return bonus;
    }

    public double getBonusBalance() {
        return bonus;
    }

    public double bonusBalance() {
        return bonus;
    }

    public double bonusSum() {
        return bonus;
    }

    public boolean hasBonuses() {
        return bonus > 0;
    }

    public double getMinLimit() {
        return minLimit;
    }

    /**
     * A min_limit that is 0, absent or negative reads as no limit; hasCashlessLimit and
     * hasCashBalance repeat this check.
     */
    public boolean hasMinLimit() {
        return minLimit > 0;
    }

    public boolean hasCashlessLimit() {
        return hasMinLimit();
    }

    public double getBalanceLimit() {
        return balanceLimit;
    }

    public boolean hasBalanceLimit() {
        return balanceLimit > 0;
    }

    /**
     * Four names for the same bonus_max_payment value; hasBonusPaymentLimit and showsBonusMaxHint
     * are true only when it is above zero.
     */
    public double getBonusPaymentLimit() {
        return bonusMaxPayment;
    }

    public double getMaxBonusPayment() {
        return bonusMaxPayment;
    }

    public double getBonusLimit() {
        return bonusMaxPayment;
    }

    public double getBonusMaxSum() {
        return bonusMaxPayment;
    }

    public boolean hasBonusPaymentLimit() {
        return bonusMaxPayment > 0;
    }

    public double getBonusMinLimit() {
        return bonusMinPayment;
    }

    /**
     * getBonusStep and the three getters after it all give bonus_step.
     */
    public double getBonusStep() {
        return bonusStep;
    }

    public double getBonusSumRounding() {
        return bonusStep;
    }

    public double getBonusMultiplicity() {
        return bonusStep;
    }

    public double getRoundingStep() {
        return bonusStep;
    }

    public boolean isIndividual() {
        return type == ClientType.INDIVIDUAL;
    }

    public boolean isPersonal() {
        return isIndividual();
    }

    /** The client owns a family account (MenuView labels the cashless tab "Family" for it, else "Personal account"). */
    public boolean isOwnAccount() {
        return isFamilyOwner();
    }

    public boolean isEntity() {
        return type == ClientType.ENTITY;
    }

    public boolean isEntityClient() {
        return isEntity();
    }

    public boolean isCorporate() {
        return isEntity();
    }

    public boolean isLegalEntity() {
        return isEntity();
    }

    public boolean isCompany() {
        return isEntity();
    }

    /** The client's own or a company's account; a family member's account has none of its own. */
    public boolean hasCompanyInfo() {
        return !isFamily();
    }

    public boolean isFamily() {
        return type == ClientType.FAMILY;
    }

    public boolean isFamilyAccount() {
        return isFamily();
    }

    public boolean isFamilyMember() {
        return isFamily();
    }

    /** The client's own account with family members on it. */
    public boolean isFamilyOwner() {
        // Requires both the personal type and at least one employee: a personal account with a
        // null or empty employees list is not an owner, and a family member's account never is.
        return isIndividual() && hasFamilyMembers();
    }

    /**
     * True when Gson found no matching type, so none of isIndividual, isEntity or isFamily holds.
     */
    public boolean isOther() {
        return type == null;
    }

    public boolean isBlocked() {
        return hasFeature("blocked");
    }

    public boolean isRestricted() {
        return hasFeature("restricted");
    }

    /** The client has more than one account to choose from. */
    public boolean isMultiUser() {
        return hasFeature("multi_user");
    }

    public boolean canChangeClient() {
        // Switching needs multi_user and must not be blocked: features ["multi_user","blocked"]
        // give false.
        return isMultiUser() && !isBlocked();
    }

    /**
     * This switch and the ones down to isFeatureFiveEnabled each read one fixed feature name and
     * nothing else.
     */
    public boolean isRegistered() {
        return hasFeature("registered");
    }

    public boolean isReferralUsed() {
        return hasFeature("referral_used");
    }

    public boolean isClientReferralEnabled() {
        return hasFeature("client_referral");
    }

    public boolean isCorporateReferralEnabled() {
        return hasFeature("corporate_referral");
    }

    public boolean isFamilyEnabled() {
        return hasFeature("family");
    }

    public boolean isFamilyAllowed() {
        return isFamilyEnabled();
    }

    public boolean isBundlesEnabled() {
        return hasFeature("bundles");
    }

    public boolean isPartnerEnabled() {
        return hasFeature("partner");
    }

    public boolean isTipsEnabled() {
        return hasFeature("tips");
    }

    public boolean isFeatureOneEnabled() {
        return hasFeature("feature_one");
    }

    public boolean isFeatureTwoEnabled() {
        return hasFeature("feature_two");
    }

    public boolean isFeatureThreeEnabled() {
        return hasFeature("feature_three");
    }

    public boolean isFeatureFourEnabled() {
        return hasFeature("feature_four");
    }

    public boolean isFeatureFiveEnabled() {
        return hasFeature("feature_five");
    }

    /** Orders on this account are paid by the company or family, not by the client. */
    public boolean isCashlessClient() {
        return hasFeature("cashless");
    }

    /**
     * isCashless, isCashlessAllowed and isCashlessEnabled all read the single cashless feature.
     */
    public boolean isCashless() {
        return isCashlessClient();
    }

    public boolean isCashlessAllowed() {
        return isCashlessClient();
    }

    public boolean isCashlessEnabled() {
        return isCashlessClient();
    }

    public boolean hasCashlessBalance() {
        // Needs cashless and no hide_balance: ["cashless"] gives true, while
        // ["cashless","hide_balance"] gives false.
        return isCashlessClient() && isBalanceVisible();
    }

    public boolean isPrepaid() {
        return hasFeature("prepaid");
    }

    /** Trips on this account cost the client nothing. */
    public boolean isFree() {
        return hasFeature("free");
    }

    public boolean canMakePayment() {
        // Blocked always wins; otherwise any one payment way is enough. With no features at all,
        // cash counts as allowed, so the result is true; with only ["blocked"] it is false.
        return !isBlocked() && (isCashAllowed() || isCardAllowed() || isCashlessClient());
    }

    public boolean isCashAllowed() {
        // Cash is on by default and off only when no_cash is listed.
        return !hasFeature("no_cash");
    }

    public boolean hasCashBalance() {
        return hasMinLimit();
    }

    public boolean isCardAllowed() {
        return hasFeature("card");
    }

    public boolean isCardEnabled() {
        return isCardAllowed();
    }

    public boolean isCardPaymentAllowed() {
        return isCardAllowed();
    }

    public boolean hasCardPayment() {
        return isCardAllowed();
    }

    public boolean hasCards() {
        // Depends only on card_id being non-empty, not on the card feature that isCardAllowed
        // checks.
        return cardId != null && !cardId.isEmpty();
    }

    public boolean isCardRequired() {
        return hasFeature("card_required");
    }

    /** Orders pay with this account's cards rather than the client's own. */
    public boolean usesClientCards() {
        return hasFeature("account_cards");
    }

    public boolean isGroupLead() {
        return hasFeature("group_lead");
    }

    public boolean isGroupCardAllowed() {
        return hasFeature("group_card");
    }

    public boolean isBonusEnabled() {
        return hasFeature("bonus");
    }

    public boolean isBonusAllowed() {
        return isBonusEnabled();
    }

    public boolean hasBonusFeature() {
        return isBonusEnabled();
    }

    public boolean hasBonusAccess() {
        return isBonusEnabled();
    }

    public boolean isBonusPaymentAllowed() {
        return isBonusEnabled();
    }

    public boolean isBonusAvailable() {
        // Needs the bonus feature and a bonus above zero: ["bonus"] with a bonus of 0 gives false.
        return isBonusEnabled() && hasBonuses();
    }

    public boolean showsBonusMaxHint() {
        return hasBonusPaymentLimit();
    }

    public boolean showsBonusStepHint() {
        // A step of 0 or 1 shows no hint; a step of 10 does, since amounts then go in tens.
        return bonusStep > 1;
    }

    public boolean isAddFundsAllowed() {
        return hasFeature("add_funds");
    }

    public boolean isFundsEnabled() {
        return isAddFundsAllowed();
    }

    /**
     * The inverse of isAddFundsAllowed: hidden unless add_funds is listed.
     */
    public boolean isAddFundsHidden() {
        return !isAddFundsAllowed();
    }

    public boolean isBalanceEnabled() {
        // On unless hide_balance is listed; isBalanceVisible and isShowBalance alias it, and
        // isSubtitleHidden is its inverse.
        return !hasFeature("hide_balance");
    }

    public boolean isBalanceVisible() {
        return isBalanceEnabled();
    }

    public boolean isShowBalance() {
        return isBalanceEnabled();
    }

    public boolean isBalanceLimited() {
        return hasBalanceLimit();
    }

    public boolean isSubtitleHidden() {
        return !isBalanceEnabled();
    }

    public boolean isShowDiscountBalance() {
        return hasFeature("discount_balance");
    }

    public boolean isNeedShowPtPayDiscountBalance() {
        // Needs both discount_balance and cashless.
        return isShowDiscountBalance() && isCashlessClient();
    }

    public boolean hasPaymentHistory() {
        return hasFeature("payment_history");
    }

    public boolean isUseCurrency() {
        // isUseCurrency and isUsePaymentString are exact opposites over payment_string, so exactly
        // one of them is true.
        return !hasFeature("payment_string");
    }

    public boolean isUsePaymentString() {
        return hasFeature("payment_string");
    }

    @Override
    public boolean equals(Object obj) {
        // Matches any ClientInfo with the same id whatever its other fields, so a refreshed copy
        // of an account equals the older one; hashCode returns the id to stay consistent with
        // this.
        return obj instanceof ClientInfo && ((ClientInfo) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /** The client's orders on the way now, and whether one of them is already a trip. */
    @SerializedName("active_orders")
    int activeOrders;

    /**
     * Read only through hasActiveTrip; a missing value is false.
     */
    @SerializedName("active_trip")
    boolean activeTrip;

    @SerializedName("orders_count")
    int ordersCount;

    /** How many people the client's invitation brought in. */
    @SerializedName("invites_count")
    int invitesCount;

    public boolean hasActiveOrder() {
        // A count above zero means an active order; 0 or an absent count means none.
        return activeOrders > 0;
    }

    public boolean hasActiveTrip() {
        return activeTrip;
    }

    public int ordersCount() {
        return ordersCount;
    }

    public int invitesCount() {
        return invitesCount;
    }

    /** The company runs bonuses for this client ("promotion" among its features). */
    public boolean isPromotionEnabled() {
        return hasFeature("promotion");
    }

    /**
     * Reads the invites feature only; it does not look at invitesCount.
     */
    public boolean isInvitesEnabled() {
        return hasFeature("invites");
    }
}
