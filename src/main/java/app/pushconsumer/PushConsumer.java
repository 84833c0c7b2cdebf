// Stands in for the consumer of the push service the application graph injects; nothing in the app creates it, so it holds only the service the graph sets.
package app.pushconsumer;

import ru.zenrenix.taxophone.api.push.PushApiService;

public class PushConsumer {
    PushApiService pushApi;
}
