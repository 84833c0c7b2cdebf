package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.address3.AddressData;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A bundle of special-transport orders made at once (machinery, a bus) with their common route.
 * Bundles are equal when their ids are.
 */
public class OrderBundle {
    @SerializedName("id")
    private long id;
    @SerializedName("addresses")
    private List<AddressData> addresses;

    public long getId() {
        return id;
    }

    public List<AddressData> getAddresses() {
        return addresses;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderBundle && ((OrderBundle) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @SerializedName("requirements")
    private List<Requirement> requirements;

    /**
     * The attributes the bundle was ordered with, with their values.
     */
    public List<Requirement> getRequirements() {
        return requirements;
    }
}
