package config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The company's settings as the server sends them, read by key. Until they are loaded every key is
 * absent: strings read null, numbers 0 and flags false.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private final JsonObject settings = new JsonObject();

    public static AppConfig getInstance() {
        return instance;
    }

    public String getString(String key) {
        JsonElement value = settings.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    public int getInt(String key) {
        JsonElement value = settings.get(key);
        return value != null && !value.isJsonNull() ? value.getAsInt() : 0;
    }

    public boolean getBoolean(String key) {
        JsonElement value = settings.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }
}
