package app.di3;

import ru.zenrenix.taxophone.api.yandex.YandexApiService;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one YandexApiService it was built with.
 */
@Module
public class YandexApiModule {
    private final YandexApiService yandexApiService;

    public YandexApiModule(YandexApiService yandexApiService) {
        this.yandexApiService = yandexApiService;
    }

    @Provides
    YandexApiService provideYandexApiService() {
        return yandexApiService;
    }
}
