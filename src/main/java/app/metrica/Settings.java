package app.metrica;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether Metrica may send, and the parameters every event carries along.
 */
public class Settings {
    private static final Settings instance = new Settings();

    private final Map<String, Object> params = new HashMap<>();
    private boolean enabled;

    public static Settings getInstance() {
        return instance;
    }

    /**
     * A fresh start for an activation: no parameters, and sending off until it succeeds.
     */
    public void init() {
        params.clear();
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }
}
