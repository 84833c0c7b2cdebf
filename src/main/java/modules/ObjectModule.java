package modules;

import dagger.Module;
import dagger.Provides;

import network.BaseHttpConfig;

import okhttp3.OkHttpClient;

/**
 * Hands an injected object a fresh OkHttp client builder made by the given HTTP config.
 */
@Module
public class ObjectModule {
    private final BaseHttpConfig config;

    public ObjectModule(BaseHttpConfig config) {
        this.config = config;
    }

    @Provides
    OkHttpClient.Builder provideHttpClientBuilder() {
        return config.createHttpClientBuilder();
    }
}
