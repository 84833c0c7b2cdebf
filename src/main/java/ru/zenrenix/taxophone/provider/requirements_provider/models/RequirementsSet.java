package ru.zenrenix.taxophone.provider.requirements_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The company's requirements, as the server's requirements list gives them.
 */
public class RequirementsSet {

    @SerializedName("requirements")
    List<Requirement> requirements;

    public List<Requirement> getRequirements() {
        return requirements;
    }
}
