package app.di3;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import dagger.internal.Factory;

/**
 * Provide factory for TaxophoneApiModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleTaxophoneApi implements Factory<TaxophoneApiService> {
    private final TaxophoneApiModule module;

    private ModuleTaxophoneApi(TaxophoneApiModule module) {
        this.module = module;
    }

    @Override
    public TaxophoneApiService get() {
        return module.provideTaxophoneApiService();
    }

    public static ModuleTaxophoneApi create(TaxophoneApiModule module) {
        return new ModuleTaxophoneApi(module);
    }
}
