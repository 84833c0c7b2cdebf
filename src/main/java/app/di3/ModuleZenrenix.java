package app.di3;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import dagger.internal.Factory;

/**
 * Provide factory for TaxophoneSecondApiModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleZenrenix implements Factory<TaxophoneApiService> {
    private final TaxophoneSecondApiModule module;

    private ModuleZenrenix(TaxophoneSecondApiModule module) {
        this.module = module;
    }

    @Override
    public TaxophoneApiService get() {
        return module.provideTaxophoneApiService();
    }

    public static ModuleZenrenix create(TaxophoneSecondApiModule module) {
        return new ModuleZenrenix(module);
    }
}
