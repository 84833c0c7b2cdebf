/*
 * Holds a company's information as read by Gson. It includes a display name and title, an icons
 * folder path, a set of timestamps, a key, and a nested list of CityZone objects. Identity rests
 * on tmKey alone, through equals and hashCode. The checked flag has no SerializedName and is meant
 * to be toggled by setChecked.
 */
package app.zones;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VtmInfo {

    @SerializedName("company_name")
    String companyName;

    @SerializedName("icons_path")
    String iconsPath;

    @SerializedName("options_timestamp")
    long optionsTimestamp;

    @SerializedName("crew_groups_timestamp")
    long crewGroupsTimestamp;

    @SerializedName("taxi_info_timestamp")
    long taxiInfoTimestamp;

    @SerializedName("geo_objects")
    ArrayList<CityZone> geoObjects;

    @SerializedName("tm_key")
    String tmKey;

    @SerializedName("title")
    String title;

    @SerializedName("requirements_timestamp")
    long requirementsTimestamp;

    /**
     * Gson matches this by its field name, so it stays false unless JSON has "checked" or
     * setChecked is called.
     */
    boolean checked;

    public ArrayList<CityZone> getGeoObjects() {
        return geoObjects;
    }

    public String getCompanyName() {
        return companyName;
    }

    public long getCrewGroupsTimestamp() {
        return crewGroupsTimestamp;
    }

    public String getIconUrl() {
        // Appends a fixed file name to the folder path; iconsPath "icons/" gives
        // "icons/192x192.png".
        return iconsPath + "192x192.png";
    }

    public String getTmKey() {
        return tmKey;
    }

    @Override
    public boolean equals(final Object obj) {
        // Two VtmInfo objects are equal when their tmKey strings are equal; for other types it
        // falls back to Object identity.
        return obj instanceof VtmInfo ? getTmKey().equals(((VtmInfo) obj).getTmKey()) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Hashes tmKey only, with 0 when it is null, in line with equals.
        return tmKey == null ? 0 : tmKey.hashCode();
    }

    public long getOptionsTimestamp() {
        return optionsTimestamp;
    }

    public long getRequirementsTimestamp() {
        return requirementsTimestamp;
    }

    public long getTaxiInfoTimestamp() {
        return taxiInfoTimestamp;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // Shows only the company name, for example VtmInfo{companyName='Acme'}.
        return "VtmInfo{" +
                "companyName='" + companyName + '\'' +
                '}';
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
