package app.geoconsumer;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

/**
 * Writes the consumer's one service, with no null check.
 */
public final class GeoserviceConsumerInjector {
    public static void injectGeoservice(GeoserviceConsumer consumer, TMGeoserviceApiService geoservice) {
        consumer.geoservice = geoservice;
    }
}
