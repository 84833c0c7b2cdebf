/*
 * Base for Gson-parsed replies, exposing the status read from the JSON key code.
 */
package response;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @SerializedName("code")
    public int code;

    public boolean isSuccess() {
        // 0 означает успешный ответ
        return code == 0;
    }
}
