package yandex;

import network.BaseHttpConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.yandex.YandexApiService;

/**
 * Builds the second address search provider's service on yandex_geocoder_url.
 */
public class YandexApiFactory {

    public YandexApiService getService() {
        return new BaseHttpConfig().createService(R.string.yandex_geocoder_url, YandexApiService.class);
    }
}
