package app.di3;

import promo.PromoManager;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one PromoManager it was built with.
 */
@Module
public class PromoModule {
    private final PromoManager promoManager;

    public PromoModule(PromoManager promoManager) {
        this.promoManager = promoManager;
    }

    @Provides
    PromoManager providePromoManager() {
        return promoManager;
    }
}
