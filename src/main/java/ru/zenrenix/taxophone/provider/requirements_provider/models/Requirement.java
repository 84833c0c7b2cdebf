package ru.zenrenix.taxophone.provider.requirements_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An order requirement (an option such as a child seat, or a feedback attribute) and its value, as
 * the server's requirements list gives it. Requirements are equal when their ids are. Rows that
 * are not requirements (links in a list) carry negative ids.
 */
public class Requirement {

    public enum ValueType {
        @SerializedName("bool") BOOL,
        @SerializedName("num") NUM,
        @SerializedName("num_list") NUM_LIST,
        @SerializedName("str") STR,
        @SerializedName("enum") ENUM,
        @SerializedName("date") DATE,
        @SerializedName("date_time") DATE_TIME
    }

    /** The side of a trip rating a feedback attribute belongs to. */
    public enum Rating {
        @SerializedName("negative") NEGATIVE,
        @SerializedName("positive") POSITIVE;

        /** Four and five stars are positive, fewer are negative. */
        public static Rating fromInteger(int stars) {
            return stars >= 4 ? POSITIVE : NEGATIVE;
        }
    }

    /** One choice of an ENUM value: its name. */
    public static class EnumValue {
        @SerializedName("name")
        public String first;
    }

    /**
     * A requirement's value: its type and constraints, the default, and the current value the user
     * set. No current value means the default applies; restoreDefault goes back to that.
     */
    public static class Value {
        @SerializedName("type")
        ValueType valueType;

        @SerializedName("default")
        Object defaultValue;

        @SerializedName("current")
        Object currentValue;

        @SerializedName("num_min")
        double numMin;

        @SerializedName("num_max")
        double numMax;

        /** Digits after the point a NUM value may have; 0 for whole numbers. */
        @SerializedName("num_frac_len")
        int numFracLen;

        @SerializedName("num_list")
        List<Double> numList;

        @SerializedName("str_list")
        List<String> strList;

        @SerializedName("enum")
        List<EnumValue> enumValues;

        @SerializedName("use_seconds")
        boolean useSeconds;

        /** How much the plus and minus buttons change a NUM value; 1 when not given. */
        @SerializedName("num_step")
        double numStep;

        /** The longest STR value; no limit when not given. */
        @SerializedName("str_max_len")
        int strMaxLen;

        Value(Value other) {
            valueType = other.valueType;
            defaultValue = other.defaultValue;
            currentValue = other.currentValue;
            numMin = other.numMin;
            numMax = other.numMax;
            numFracLen = other.numFracLen;
            numList = other.numList;
            strList = other.strList;
            enumValues = other.enumValues;
            useSeconds = other.useSeconds;
            numStep = other.numStep;
            strMaxLen = other.strMaxLen;
        }

        public ValueType getValueType() {
            return valueType;
        }

        /** The value the user set, or the default while none is set. */
        public Object getCurrentValue() {
            return currentValue != null ? currentValue : defaultValue;
        }

        public void setCurrentValue(Object currentValue) {
            this.currentValue = currentValue;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * The user set a value other than the default. Numbers compare by value, so 2 and 2.0 are
         * the same.
         */
        public boolean isValueChanged() {
            if (currentValue == null) {
                return false;
            }
            if (currentValue instanceof Number && defaultValue instanceof Number) {
                return ((Number) currentValue).doubleValue() != ((Number) defaultValue).doubleValue();
            }
            return !Objects.equals(currentValue, defaultValue);
        }

        private static double decimal(Object value) {
            return value instanceof Number ? ((Number) value).doubleValue() : 0;
        }

        public String getStringValue() {
            return getCurrentValue() == null ? null : String.valueOf(getCurrentValue());
        }

        public String getStringDefaultValue() {
            return defaultValue == null ? null : String.valueOf(defaultValue);
        }

        public double getDecimalValue() {
            return decimal(getCurrentValue());
        }

        public double getDecimalDefaultValue() {
            return decimal(defaultValue);
        }

        public long getNumberValue() {
            return (long) decimal(getCurrentValue());
        }

        public long getNumberDefaultValue() {
            return (long) decimal(defaultValue);
        }

        public long getTimeStampValue() {
            return (long) decimal(getCurrentValue());
        }

        public boolean getBooleanValue() {
            return Boolean.TRUE.equals(getCurrentValue());
        }

        public boolean getBooleanDefaultValue() {
            return Boolean.TRUE.equals(defaultValue);
        }

        private int enumIndex(Object name) {
            if (enumValues != null) {
                for (int i = 0; i < enumValues.size(); i++) {
                    if (Objects.equals(enumValues.get(i).first, name)) {
                        return i;
                    }
                }
            }
            return 0;
        }

        /** The index of the current ENUM choice, the number the server takes; 0 if none matches. */
        public int getValueByName() {
            return enumIndex(getCurrentValue());
        }

        public int getDefaultValueByName() {
            return enumIndex(defaultValue);
        }

        public List<EnumValue> getTypeEnumValues() {
            return enumValues;
        }

        public List<Double> getTypeNumListValues() {
            return numList;
        }

        public List<String> getTypeStrListValues() {
            return strList;
        }

        public double getTypeNumMinValue() {
            return numMin;
        }

        public double getTypeNumMaxValue() {
            return numMax;
        }

        public int getTypeNumFracLen() {
            return numFracLen;
        }

        public boolean isDecimalValue() {
            return numFracLen > 0;
        }

        public boolean isLogicalValue() {
            return valueType == ValueType.BOOL;
        }

        public boolean isUseSecondsForDateTime() {
            return useSeconds;
        }

        public double getTypeNumIncrement() {
            return numStep > 0 ? numStep : 1;
        }

        /** A NUM value may go below zero. */
        public boolean negativeValuesAllowed() {
            return numMin < 0;
        }

        public int getTypeStrMaxLen() {
            return strMaxLen > 0 ? strMaxLen : Integer.MAX_VALUE;
        }
    }

    @SerializedName("id")
    long requirementId;

    @SerializedName("name")
    String name;

    @SerializedName("value")
    Value value;

    /** Crew group ids the requirement is offered for in orders. */
    @SerializedName("crew_groups")
    List<Integer> crewGroups;

    /** Crew group ids the requirement is a feedback attribute for. */
    @SerializedName("feedback_crew_groups")
    List<Integer> crewGroupsForFeedback;

    @SerializedName("feedback_ratings")
    List<Rating> feedbackRatings;

    @SerializedName("in_orders")
    boolean canUseInOrders;

    @SerializedName("in_feedback")
    boolean canUseForFeedback;

    @SerializedName("tips")
    boolean tips;

    /** Paying more to get a crew sooner. */
    @SerializedName("acceleration")
    boolean acceleration;

    /** Picked in the user's trip feedback. */
    transient boolean selectedFeedback;

    public Requirement() {
    }

    /** A copy whose value can change without changing the original's. */
    public Requirement(Requirement other) {
        requirementId = other.requirementId;
        name = other.name;
        value = other.value == null ? null : new Value(other.value);
        crewGroups = other.crewGroups == null ? null : new ArrayList<>(other.crewGroups);
        crewGroupsForFeedback = other.crewGroupsForFeedback == null ? null : new ArrayList<>(other.crewGroupsForFeedback);
        feedbackRatings = other.feedbackRatings;
        canUseInOrders = other.canUseInOrders;
        canUseForFeedback = other.canUseForFeedback;
        tips = other.tips;
        acceleration = other.acceleration;
        selectedFeedback = other.selectedFeedback;
    }

    public long getRequirementId() {
        return requirementId;
    }

    public void setRequirementId(long requirementId) {
        this.requirementId = requirementId;
    }

    public boolean isRequirement() {
        return requirementId >= 0;
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public void restoreDefault() {
        if (value != null) {
            value.currentValue = null;
        }
    }

    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    /** Never null. */
    public List<Integer> getCrewGroupsForFeedback() {
        return crewGroupsForFeedback == null ? new ArrayList<>() : crewGroupsForFeedback;
    }

    public boolean isCanUseInOrders() {
        return canUseInOrders;
    }

    public boolean isCanUseForFeedback() {
        return canUseForFeedback;
    }

    public boolean isTips() {
        return tips;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public boolean isUseAttrForRating(Rating rating) {
        return canUseForFeedback && feedbackRatings != null && feedbackRatings.contains(rating);
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Requirement && ((Requirement) obj).requirementId == requirementId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(requirementId);
    }

    /** The icon of an option the client rates a trip by. */
    public static int getImageForFeedback(Requirement requirement) {
        return ru.zenrenix.taxophone.R.drawable.ic_feedback;
    }
}
