package partner;

import app.address3.AddressBeforeCreating;

import app.crew.CrewTypeManager;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * A partner's link with a code of its own ("partner_id" and "partner_code" parameters): orders
 * created after it name the partner and that code. The link may also bring the order's start and
 * finish addresses and its crew type, which wait here until the main screen takes them.
 */
public class PartnerCode {
    private final String partnerId;
    private final String internalCode;
    private AddressBeforeCreating startAddress;
    private AddressBeforeCreating finishAddress;
    private final int crewTypeId;

    public PartnerCode(String partnerId, String internalCode, AddressBeforeCreating startAddress,
                       AddressBeforeCreating finishAddress, int crewTypeId) {
        this.partnerId = partnerId;
        this.internalCode = internalCode;
        this.startAddress = startAddress;
        this.finishAddress = finishAddress;
        this.crewTypeId = crewTypeId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getInternalCode() {
        return internalCode;
    }

    public AddressBeforeCreating getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(AddressBeforeCreating startAddress) {
        this.startAddress = startAddress;
    }

    public AddressBeforeCreating getFinishAddress() {
        return finishAddress;
    }

    public void setFinishAddress(AddressBeforeCreating finishAddress) {
        this.finishAddress = finishAddress;
    }

    /**
     * The link's crew type among the loaded ones; null when the link names none or an unknown one.
     */
    public CrewType getCrewType() {
        return crewTypeId > 0 ? CrewTypeManager.getInstance().getCrewTypeById(crewTypeId) : null;
    }
}
