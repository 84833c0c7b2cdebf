// Stands in for the consumer of the geocoder service the application graph injects; nothing in the app creates it, so it holds only the service the graph sets.
package app.geoconsumer;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

public class GeoserviceConsumer {
    TMGeoserviceApiService geoservice;
}
