package app.di3;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one TaxophoneApiService it was built with.
 */
@Module
public class TaxophoneApiModule {
    private final TaxophoneApiService taxophoneApiService;

    public TaxophoneApiModule(TaxophoneApiService taxophoneApiService) {
        this.taxophoneApiService = taxophoneApiService;
    }

    @Provides
    TaxophoneApiService provideTaxophoneApiService() {
        return taxophoneApiService;
    }
}
