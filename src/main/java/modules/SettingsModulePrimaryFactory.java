package modules;

import app.di3.SettingsModule;

import settings.SettingsPresenter;

/**
 * Provide factory for SettingsModule's presenter: every call asks the module for a new one.
 */
public final class SettingsModulePrimaryFactory {
    private SettingsModulePrimaryFactory() {
    }

    public static SettingsPresenter provide(SettingsModule module) {
        return module.providePresenter();
    }
}
