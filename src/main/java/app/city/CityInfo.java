/*
 * Holds one city's data read by Gson. The JSON "id" and "name" fill token and cityName, and
 * "cost_hidden" fills costHidden. The string token2 and the active flag come from the setters.
 */
package app.city;

import com.google.gson.annotations.SerializedName;

public class CityInfo {

    @SerializedName("id")
    private int token;

    @SerializedName("name")
    private String cityName;

    private String token2;

    private boolean active;

    /**
     * Returns the string token2 set through setToken, not the JSON "id" held in token.
     */
    public String getToken() {
        return token2;
    }

    public int getCityId() {
        return token;
    }

    public String getCityName() {
        return cityName;
    }

    public boolean isActive() {
        return active;
    }

    public void setToken(String token) {
        this.token2 = token;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @SerializedName("cost_hidden")
    private boolean costHidden;

    /**
     * The tariff's prices are not shown to the client.
     */
    public boolean isCostHidden() {
        return costHidden;
    }
}
