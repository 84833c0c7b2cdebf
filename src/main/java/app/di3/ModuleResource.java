package app.di3;

import preferences.AppPreferences;

import dagger.internal.Factory;

/**
 * Provide factory for PreferencesModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleResource implements Factory<AppPreferences> {
    private final PreferencesModule module;

    private ModuleResource(PreferencesModule module) {
        this.module = module;
    }

    @Override
    public AppPreferences get() {
        return module.provideAppPreferences();
    }

    public static ModuleResource create(PreferencesModule module) {
        return new ModuleResource(module);
    }
}
