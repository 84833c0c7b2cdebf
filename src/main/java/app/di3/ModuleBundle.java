package app.di3;

import auth.AuthStorage;

import dagger.internal.Factory;

/**
 * Provide factory for AuthStorageModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleBundle implements Factory<AuthStorage> {
    private final AuthStorageModule module;

    private ModuleBundle(AuthStorageModule module) {
        this.module = module;
    }

    @Override
    public AuthStorage get() {
        return module.provideAuthStorage();
    }

    public static ModuleBundle create(AuthStorageModule module) {
        return new ModuleBundle(module);
    }
}
