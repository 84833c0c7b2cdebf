package app.di3;

import ru.zenrenix.taxophone.api.yandex.YandexApiService;

import dagger.internal.Factory;

/**
 * Provide factory for YandexApiModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleBalance implements Factory<YandexApiService> {
    private final YandexApiModule module;

    private ModuleBalance(YandexApiModule module) {
        this.module = module;
    }

    @Override
    public YandexApiService get() {
        return module.provideYandexApiService();
    }

    public static ModuleBalance create(YandexApiModule module) {
        return new ModuleBalance(module);
    }
}
