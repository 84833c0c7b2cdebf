/*
 * Supplies the HTTP settings for the provider's client. Each builder it creates gets a connect
 * timeout read from an integer resource and applied in milliseconds, retry on connection failure,
 * and a new DefaultInterceptor.
 */
package allalin;

import java.util.concurrent.TimeUnit;

import network.BaseHttpConfig;

import okhttp3.OkHttpClient;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import interceptor.DefaultInterceptor;

public class AllaLinHttpConfig extends BaseHttpConfig {

    @Override
    protected int getConnectTimeout() {
        // The resource value is read as milliseconds by createHttpClientBuilder, so a resource
        // value of 5000 gives a five-second connect timeout.
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.double_gis_connection_timeout);
    }

    public OkHttpClient.Builder createHttpClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new DefaultInterceptor());
    }
}
