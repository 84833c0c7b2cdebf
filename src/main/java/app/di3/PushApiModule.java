package app.di3;

import ru.zenrenix.taxophone.api.push.PushApiService;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one PushApiService it was built with.
 */
@Module
public class PushApiModule {
    private final PushApiService pushApiService;

    public PushApiModule(PushApiService pushApiService) {
        this.pushApiService = pushApiService;
    }

    @Provides
    PushApiService providePushApiService() {
        return pushApiService;
    }
}
