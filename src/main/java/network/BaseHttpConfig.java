package network;

import java.util.concurrent.TimeUnit;

import interceptor.DefaultInterceptor;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The HTTP settings of the app's server clients. A subclass may change the connect timeout, in
 * milliseconds.
 */
public class BaseHttpConfig {

    protected int getConnectTimeout() {
        return 15000;
    }

    public OkHttpClient.Builder createHttpClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                .addInterceptor(new DefaultInterceptor());
    }

    /**
     * The service on the address the string resource holds, or null when the resource is empty.
     */
    public <T> T createService(int addressResId, Class<T> service) {
        String address = TaxophoneApplication.instance().getString(addressResId);
        if (address.isEmpty()) {
            return null;
        }
        return new Retrofit.Builder()
                .baseUrl(address)
                .client(createHttpClientBuilder().build())
                .addCallAdapterFactory(new ResponseCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }
}
