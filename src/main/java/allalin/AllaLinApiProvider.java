/*
 * Produces a Retrofit-backed AllaLinApiService. The constructor runs dependency injection through
 * an ObjectModule that wraps an AllaLinHttpConfig, and that injection fills httpClientBuilder.
 * getApiService then combines that builder with a base URL read from an app string resource and a
 * Gson converter.
 */
package allalin;

import app.di2.ObjectInjectorFactory;

import modules.ObjectModule;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

public class AllaLinApiProvider {
    // Set by the dependency injector
    OkHttpClient.Builder httpClientBuilder;

    public AllaLinApiProvider() {
        // Injection runs during construction, so httpClientBuilder is already set, or still null,
        // by the time any caller can reach getApiService.
        injectDependencies();
    }

    private String getBaseUrl() {
        return TaxophoneApplication.instance().getString(R.string.geocode_2gis_url);
    }

    private void injectDependencies() {
        ObjectInjectorFactory.builder()
                .setComponent(new ObjectModule(new AllaLinHttpConfig()))
                .build()
                .inject(this);
    }

    public AllaLinApiService getApiService() {
        // Each call builds a new OkHttp client and Retrofit instance from the same builder. If
        // injection left the builder null, the caller gets null instead of a service and must
        // check for it.
        if (httpClientBuilder != null) {
            final Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClientBuilder.build())
                    .build();

            return retrofit.create(AllaLinApiService.class);
        } else {
            return null;
        }
    }
}
