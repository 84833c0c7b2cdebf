package app.di3;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one TaxophoneApiService it was built with.
 */
@Module
public class TaxophoneSecondApiModule {
    private final TaxophoneApiService taxophoneApiService;

    public TaxophoneSecondApiModule(TaxophoneApiService taxophoneApiService) {
        this.taxophoneApiService = taxophoneApiService;
    }

    @Provides
    TaxophoneApiService provideTaxophoneApiService() {
        return taxophoneApiService;
    }
}
