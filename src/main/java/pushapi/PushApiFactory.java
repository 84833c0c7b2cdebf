/*
 * Gives callers a PushApiService client, its address read from the app's string resources.
 */
package pushapi;

import network.BaseHttpConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.push.PushApiService;

/**
 * Builds the push service on push_service_address.
 */
public class PushApiFactory {

    public PushApiService getService() {
        // Each call makes a fresh BaseHttpConfig and service; this class keeps no client between
        // calls.
        return new BaseHttpConfig().createService(R.string.push_service_address, PushApiService.class);
    }
}
