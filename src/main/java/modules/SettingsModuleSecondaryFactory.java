package modules;

import app.di3.SettingsModule;

import ru.zenrenix.taxophone.ui.settings.SettingsView;

/**
 * Provide factory for SettingsModule's view: every call asks the module for a new one.
 */
public final class SettingsModuleSecondaryFactory {
    private SettingsModuleSecondaryFactory() {
    }

    public static SettingsView provide(SettingsModule module) {
        return module.provideView();
    }
}
