package taxophoneapi;

import network.BaseHttpConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

/**
 * Builds the order server's service. The client calls go to client_service_address; the city and
 * company list comes from the registration server, which is demo_server_address when set and
 * service_address otherwise.
 */
public class TaxophoneApiFactory {

    public TaxophoneApiService getApiService() {
        return new BaseHttpConfig().createService(R.string.client_service_address, TaxophoneApiService.class);
    }

    /** Null when no registration address is configured. */
    public TaxophoneApiService getNullableApiService() {
        boolean demo = !TaxophoneApplication.instance().getString(R.string.demo_server_address).isEmpty();
        return new BaseHttpConfig().createService(demo ? R.string.demo_server_address : R.string.service_address, TaxophoneApiService.class);
    }
}
