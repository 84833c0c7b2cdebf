package modules;

import okhttp3.OkHttpClient;

/**
 * Provide factory for ObjectModule: every call asks the module for a new builder.
 */
public final class ObjectModuleProvideFactory {
    private ObjectModuleProvideFactory() {
    }

    public static OkHttpClient.Builder provide(ObjectModule module) {
        return module.provideHttpClientBuilder();
    }
}
