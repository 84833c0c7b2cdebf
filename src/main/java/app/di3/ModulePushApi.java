package app.di3;

import ru.zenrenix.taxophone.api.push.PushApiService;

import dagger.internal.Factory;

/**
 * Provide factory for PushApiModule: each get() asks the module again; the component caches the result.
 */
public final class ModulePushApi implements Factory<PushApiService> {
    private final PushApiModule module;

    private ModulePushApi(PushApiModule module) {
        this.module = module;
    }

    @Override
    public PushApiService get() {
        return module.providePushApiService();
    }

    public static ModulePushApi create(PushApiModule module) {
        return new ModulePushApi(module);
    }
}
