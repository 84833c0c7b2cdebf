package guides;

import config.AppConfig;

/**
 * The company's guide screens for new users, as its server settings describe them.
 */
public class GuidesProvider {
    private static final GuidesProvider instance = new GuidesProvider();

    public static GuidesProvider getInstance() {
        return instance;
    }

    public boolean isGuidesEnabled() {
        return AppConfig.getInstance().getBoolean("guides_enabled");
    }

    /**
     * True when the server has guides this client has not seen yet.
     */
    public boolean hasUnseenGuides() {
        return AppConfig.getInstance().getBoolean("has_unseen_guides");
    }
}
