package app.di3;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one AllaLinApiService it was built with.
 */
@Module
public class AllaLinApiModule {
    private final AllaLinApiService allaLinApiService;

    public AllaLinApiModule(AllaLinApiService allaLinApiService) {
        this.allaLinApiService = allaLinApiService;
    }

    @Provides
    AllaLinApiService provideAllaLinApiService() {
        return allaLinApiService;
    }
}
