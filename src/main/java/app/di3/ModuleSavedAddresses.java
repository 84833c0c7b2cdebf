package app.di3;

import promo.PromoManager;

import dagger.internal.Factory;

/**
 * Provide factory for PromoModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleSavedAddresses implements Factory<PromoManager> {
    private final PromoModule module;

    private ModuleSavedAddresses(PromoModule module) {
        this.module = module;
    }

    @Override
    public PromoManager get() {
        return module.providePromoManager();
    }

    public static ModuleSavedAddresses create(PromoModule module) {
        return new ModuleSavedAddresses(module);
    }
}
