// Stands in for the consumer of the second address search service the application graph injects; nothing in the app creates it, so it holds only the service the graph sets.
package app.yandexconsumer;

import ru.zenrenix.taxophone.api.yandex.YandexApiService;

public class YandexConsumer {
    YandexApiService yandexApi;
}
