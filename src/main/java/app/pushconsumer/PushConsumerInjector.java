package app.pushconsumer;

import ru.zenrenix.taxophone.api.push.PushApiService;

/**
 * Writes the consumer's one service, with no null check.
 */
public final class PushConsumerInjector {
    public static void injectPushApi(PushConsumer consumer, PushApiService pushApi) {
        consumer.pushApi = pushApi;
    }
}
