package app.yandexconsumer;

import ru.zenrenix.taxophone.api.yandex.YandexApiService;

/**
 * Writes the consumer's one service, with no null check.
 */
public final class YandexConsumerInjector {
    public static void injectYandex(YandexConsumer consumer, YandexApiService yandexApi) {
        consumer.yandexApi = yandexApi;
    }
}
