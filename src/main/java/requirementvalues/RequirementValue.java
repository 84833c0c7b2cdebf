package requirementvalues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A requirement's value on an order, as the order server takes and gives it: the requirement's id
 * and one of a bool, number or string value.
 */
public class RequirementValue {

    @Expose
    @SerializedName("id")
    long id;

    @Expose
    @SerializedName("bool_value")
    Boolean boolValue;

    @Expose
    @SerializedName("num_value")
    Double numValue;

    @Expose
    @SerializedName("str_value")
    String strValue;

    public RequirementValue() {
    }

    /**
     * The requirement's current value: a BOOL value as bool, a STR or ENUM value as string (the
     * choice's name), any other as number.
     */
    public RequirementValue(Requirement requirement) {
        id = requirement.getRequirementId();
        Requirement.Value value = requirement.getValue();
        if (value == null || value.getValueType() == null) {
            return;
        }
        switch (value.getValueType()) {
            case BOOL:
                boolValue = value.getBooleanValue();
                break;
            case STR:
            case ENUM:
                strValue = value.getStringValue();
                break;
            default:
                numValue = value.getCurrentValue() instanceof Number ? value.getDecimalValue() : null;
                break;
        }
    }

    public long getId() {
        return id;
    }

    public long getRequirementId() {
        return id;
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public void setBoolValue(Boolean boolValue) {
        this.boolValue = boolValue;
    }

    public Double getNumValue() {
        return numValue;
    }

    public Double getNumberValue() {
        return numValue;
    }

    public Double getValue() {
        return numValue;
    }

    public void setNumValue(Double numValue) {
        this.numValue = numValue;
    }

    public String getStrValue() {
        return strValue;
    }

    public String getStringValue() {
        return strValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }

    public boolean matchesRequirement(Requirement requirement) {
        return requirement != null && requirement.getRequirementId() == id;
    }

    public boolean matches(Requirement requirement) {
        return matchesRequirement(requirement);
    }

    /** The first requirement of the list this is a value of; null if none is. */
    public Requirement findRequirement(List<Requirement> requirements) {
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (matchesRequirement(requirement)) {
                    return requirement;
                }
            }
        }
        return null;
    }
}
