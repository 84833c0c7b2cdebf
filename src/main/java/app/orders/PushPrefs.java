/*
 * Reads and writes push-notification settings through Preferences under fixed string keys. The
 * settings are: whether push is available, the stored push token, whether that token has been
 * processed, and a registered flag. Each setter writes one key, and each getter reads the same key
 * with its own default.
 */
package app.orders;

import prefs.Preferences;

public class PushPrefs {

    private static final String PUSH_NOTIFICATIONS_AVAILABLE = "PushNotificationsAvailable";
    private static final String PUSH_NOTIFICATIONS_TOKEN_PROCESSED = "PushTokenProcessed";
    private static final String PUSH_NOTIFICATIONS_TOKEN = "PushToken";
    private static final String PUSH_REGISTERED = "PushRegistered";

    public static boolean isPushNotificationsAvailable() {
        // Defaults to true until setPushNotificationsAvailable stores a value.
        return Preferences.getBoolean(PUSH_NOTIFICATIONS_AVAILABLE, true);
    }

    public static String getPushToken() {
        return Preferences.getString(PUSH_NOTIFICATIONS_TOKEN);
    }

    public static boolean isPushTokenProcessed() {
        // Defaults to false, so a freshly stored token counts as unprocessed until
        // setPushTokenProcessed(true).
        return Preferences.getBoolean(PUSH_NOTIFICATIONS_TOKEN_PROCESSED, false);
    }

    public static void setPushNotificationsAvailable(boolean isAvailable) {
        Preferences.putBoolean(PUSH_NOTIFICATIONS_AVAILABLE, isAvailable);
    }

    public static void setPushToken(String token) {
        Preferences.putString(PUSH_NOTIFICATIONS_TOKEN, token);
    }

    public static void setPushTokenProcessed(boolean value) {
        Preferences.putBoolean(PUSH_NOTIFICATIONS_TOKEN_PROCESSED, value);
    }

    /**
     * Writes PUSH_REGISTERED; no getter here reads that key back.
     */
    public static void setRegistered(boolean registered) {
        Preferences.putBoolean(PUSH_REGISTERED, registered);
    }
}
