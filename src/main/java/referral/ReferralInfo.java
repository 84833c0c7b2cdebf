package referral;

import com.google.gson.annotations.SerializedName;

/**
 * The referral code the app was opened with, as the server's check found it: valid when the server
 * knows it as a friend's code, active once it was applied to the user's order.
 */
public class ReferralInfo {
    @SerializedName("code")
    private String code;

    @SerializedName("valid")
    private boolean valid;

    @SerializedName("active")
    private boolean active;

    public ReferralInfo(String code, boolean valid, boolean active) {
        this.code = code;
        this.valid = valid;
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isActive() {
        return active;
    }
}
