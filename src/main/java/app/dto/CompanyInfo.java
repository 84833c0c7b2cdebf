/*
 * Company details mapped from JSON by Gson: each field is tied to its JSON key through
 * SerializedName, with description read from "descr". getIconUrl derives an icon address from the
 * icons path.
 */
package app.dto;

import com.google.gson.annotations.SerializedName;

public class CompanyInfo {
    @SerializedName("phone")
    private String phone;

    @SerializedName("url")
    private String url;

    @SerializedName("email")
    private String email;

    @SerializedName("descr")
    private String description;

    @SerializedName("icons_path")
    private String iconsPath;

    @SerializedName("tariffs")
    private String tariffs;

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getIconUrl() {
        // The path is concatenated as is, so any separator must already end it: "icons/" gives
        // "icons/192x192.png". Returns null when no path was given.
        if (this.iconsPath != null) {
            return this.iconsPath + "192x192.png";
        }
        return null;
    }

    public String getPhone() {
        return phone;
    }

    public String getTariffs() {
        return tariffs;
    }

    public String getUrl() {
        return url;
    }
}
