package app.doublegisconsumer;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

/**
 * Writes the consumer's one service, with no null check.
 */
public final class AllaLinConsumerInjector {
    public static void injectAllaLinApi(AllaLinConsumer consumer, AllaLinApiService allaLinApi) {
        consumer.allaLinApi = allaLinApi;
    }
}
