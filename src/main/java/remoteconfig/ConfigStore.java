package remoteconfig;

import config.AppConfig;

/**
 * The server settings read by key, the same ones config.AppConfig holds. A number setting that is
 * absent reads 0.
 */
public class ConfigStore {
    private static final ConfigStore instance = new ConfigStore();

    public static ConfigStore getInstance() {
        return instance;
    }

    public String getString(String key) {
        return AppConfig.getInstance().getString(key);
    }

    public int getInt(String key) {
        return AppConfig.getInstance().getInt(key);
    }

    public boolean getBoolean(String key) {
        return AppConfig.getInstance().getBoolean(key);
    }

    public double getDouble(String key) {
        String value = getString(key);
        try {
            return value != null ? Double.parseDouble(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
