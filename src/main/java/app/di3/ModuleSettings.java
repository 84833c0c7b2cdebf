package app.di3;

import settings.AppSettings;

import dagger.internal.Factory;

/**
 * Provide factory for SettingsModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleSettings implements Factory<AppSettings> {
    private final SettingsModule module;

    private ModuleSettings(SettingsModule module) {
        this.module = module;
    }

    @Override
    public AppSettings get() {
        return module.provideAppSettings();
    }

    public static ModuleSettings create(SettingsModule module) {
        return new ModuleSettings(module);
    }
}
