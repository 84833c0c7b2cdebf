package prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Static key-value access to the app's default shared preferences, the same store that
 * LocaleManager reads with a context.
 */
public class Preferences {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    /**
     * Returns null when the key was never stored.
     */
    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Returns 0 when the key was never stored.
     */
    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
