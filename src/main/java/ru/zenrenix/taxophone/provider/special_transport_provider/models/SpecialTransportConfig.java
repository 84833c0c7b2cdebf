package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A kind of work special transport is ordered for (digging, moving loads...): how many hours a
 * shift of it lasts and the attributes the user fills in for it. Types are equal by id.
 */
public class SpecialTransportConfig {
    @SerializedName("id")
    private long id;
    @SerializedName("title")
    private String title;
    @SerializedName("work_hours")
    private int workHours;
    @SerializedName("requirements")
    private List<Requirement> requirements;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getWorkHours() {
        return workHours;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpecialTransportConfig && ((SpecialTransportConfig) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @SerializedName("time_precision")
    private int precision;
    private transient int selectedId;

    /**
     * The minutes the order's times are rounded to; 1 when the server sets none.
     */
    public int getPrecision() {
        return precision > 0 ? precision : 1;
    }

    /**
     * The work type the server settled the order on, 0 for none.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }
}
