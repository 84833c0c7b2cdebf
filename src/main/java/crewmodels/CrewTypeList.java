package crewmodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import crewstate.CrewStateEvent;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The server's tariffs list: the crew types, the list's version (compared with the company's crew
 * groups timestamp) and two company switches. The reason tells listeners where the list came from.
 */
public class CrewTypeList {

    @SerializedName("crew_groups")
    List<CrewType> crewTypes;

    @SerializedName("version")
    long version;

    /** The client may not change the crew type of an order. */
    @SerializedName("crew_selection_locked")
    boolean crewSelectionLocked;

    @SerializedName("orders_disabled")
    boolean ordersDisabled;

    transient CrewStateEvent.Reason reason;

    public CrewTypeList(List<CrewType> crewTypes, long version) {
        this.crewTypes = crewTypes;
        this.version = version;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }

    public long getVersion() {
        return version;
    }

    public boolean isCrewSelectionLocked() {
        return crewSelectionLocked;
    }

    public void setCrewSelectionLocked(boolean crewSelectionLocked) {
        this.crewSelectionLocked = crewSelectionLocked;
    }

    public boolean isOrdersDisabled() {
        return ordersDisabled;
    }

    public void setOrdersDisabled(boolean ordersDisabled) {
        this.ordersDisabled = ordersDisabled;
    }

    public CrewStateEvent.Reason getReason() {
        return reason;
    }

    public void setReason(CrewStateEvent.Reason reason) {
        this.reason = reason;
    }
}
