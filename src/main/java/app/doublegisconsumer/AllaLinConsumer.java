// Stands in for the consumer of the third address search service the application graph injects; nothing in the app creates it, so it holds only the service the graph sets.
package app.doublegisconsumer;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

public class AllaLinConsumer {
    AllaLinApiService allaLinApi;
}
