package app.di3;

import config.AppConfig;

import dagger.internal.Factory;

/**
 * Provide factory for AppConfigModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleAppConfig implements Factory<AppConfig> {
    private final AppConfigModule module;

    private ModuleAppConfig(AppConfigModule module) {
        this.module = module;
    }

    @Override
    public AppConfig get() {
        return module.provideAppConfig();
    }

    public static ModuleAppConfig create(AppConfigModule module) {
        return new ModuleAppConfig(module);
    }
}
