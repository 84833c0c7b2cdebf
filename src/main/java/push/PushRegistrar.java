/*
 * Registers the device for push delivery and sends an auth token to the backend through ApiClient.
 * registerPush reads the stored push token, then the auth token from AppSettings, then the app
 * version, and stops at the first empty one. It then builds a JSON body that includes the sender
 * id from resources, sends it, and stores the outcome in PushPrefs. With ignoreResult set, both
 * public methods report true instead of failing, except that sendAuthToken still throws on an
 * empty token.
 */
package push;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import application.ApplicationProvider;

import retrofit2.Response;

import app.orders.PushPrefs;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import api.ApiClient;

import settings.AppSettings;

public class PushRegistrar {

    /**
     * Reads the sender id from the app's string resources through the application instance; it is
     * sent under app_key.
     */
    private String getSenderId() {
        TaxophoneApplication app = TaxophoneApplication.instance();
        return app.getResources().getString(R.string.gcm_defaultSenderId);
    }

    /**
     * The auth token goes under device_id and the version name under release, and the platform is
     * fixed to android.
     */
    private JsonObject buildRegistrationBody(String senderId,
                                             String pushToken,
                                             String authToken,
                                             String versionName) {
        JsonObject body = new JsonObject();
        body.addProperty("platform", "android");
        body.addProperty("push_token", pushToken);
        body.addProperty("device_id", authToken);
        body.addProperty("release", versionName);
        body.addProperty("app_key", senderId);
        return body;
    }

    /**
     * If a value is missing and ignoreResult is set, this returns true at once, without calling
     * the server or changing the registered flag. Otherwise an empty value throws
     * IllegalStateException.
     */
    public boolean registerPush(boolean ignoreResult) throws IllegalStateException {
        String pushToken = PushPrefs.getPushToken();
        if (TextUtils.isEmpty(pushToken)) {
            if (ignoreResult) {
                return true;
            }
            throw new IllegalStateException("empty push token error");
        }

        String authToken = AppSettings.getInstance().getAuthToken();
        if (TextUtils.isEmpty(authToken)) {
            if (ignoreResult) {
                return true;
            }
            throw new IllegalStateException("empty auth token error");
        }

        String versionName = ApplicationProvider.getInstance().getVersionName();
        if (TextUtils.isEmpty(versionName)) {
            if (ignoreResult) {
                return true;
            }
            throw new IllegalStateException("empty version name error");
        }

        String senderId = this.getSenderId();
        JsonObject body = this.buildRegistrationBody(senderId, pushToken, authToken, versionName);

        Response<JsonObject> response = ApiClient.getInstance().registerDevice(body);
        // Only HTTP 200 counts as success, so a null response or any other 2xx code is stored as
        // not registered.
        boolean registrationSuccessful = response != null
                && response.isSuccessful()
                && response.code() == 200;

        PushPrefs.setRegistered(registrationSuccessful);

        // The flag is saved before this point, so it reflects the call even when ignoreResult
        // hides the result.
        if (ignoreResult) {
            return true;
        }
        return registrationSuccessful;
    }

    /**
     * This throws on an empty token whatever ignoreResult is. After sending, it returns whether the
     * call succeeded, or true with ignoreResult.
     */
    public boolean sendAuthToken(String authToken, boolean ignoreResult) {
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalStateException("empty auth token error");
        }

        Response<JsonObject> response = ApiClient.getInstance().sendAuthToken(authToken);
        // Unlike registerPush, any 2xx code counts as success here.
        return ignoreResult || response != null && response.isSuccessful();
    }
}
