package vtm;

import android.text.TextUtils;

import settings.AppSettings;

/**
 * Stored data of the taxi companies.
 */
public class VtmManager {
    private static final VtmManager instance = new VtmManager();

    public static VtmManager getInstance() {
        return instance;
    }

    /**
     * Forgets the app's stored settings and, for the current company, the choice of it and its
     * zone, so the next start loads everything afresh.
     */
    public void clearData(String vtmKey) {
        if (TextUtils.equals(vtmKey, VtmGroupProvider.getInstance().getVtmKey())) {
            VtmGroupProvider.getInstance().reset();
        }
        AppSettings.getInstance().clearPreferences();
    }
}
