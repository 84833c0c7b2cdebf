/*
 * Each getService call builds a new geocoder service aimed at the geoservice_address resource
 * through the common HTTP setup.
 */
package tmgeoservice;

import network.BaseHttpConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

/**
 * Builds the geocoder's service on geoservice_address.
 */
public class TmGeoserviceApiFactory {

    public TMGeoserviceApiService getService() {
        return new BaseHttpConfig().createService(R.string.geoservice_address, TMGeoserviceApiService.class);
    }
}
