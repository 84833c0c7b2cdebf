package map.overlays;

import app.address3.AddressBeforeCreating;

public class CrewLocation {
    public AddressBeforeCreating location;
    /**
     * Package-private; a value of 0 makes createMarkers apply the arrival-time setting.
     */
    int crewTypeId;

    public CrewLocation(AddressBeforeCreating location, int crewTypeId) {
        this.location = location;
        this.crewTypeId = crewTypeId;
    }
}
