package settings;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsView;

/**
 * Writes the given presenter and view straight into SettingsActivity's fields.
 */
public final class SettingsActivityMembersInjector {

    public static void injectPrimary(SettingsActivity activity, SettingsPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void injectSecondary(SettingsActivity activity, SettingsView view) {
        activity.view = view;
    }
}
