/*
 * Assigns an externally built OkHttp client builder onto the provider's package-private field,
 * replacing any builder it already held.
 */
package allalin;

import okhttp3.OkHttpClient;

public final class AllaLinApiInjector {

    public static void setHttpClientBuilder(AllaLinApiProvider provider, OkHttpClient.Builder httpClientBuilder) {
        provider.httpClientBuilder = httpClientBuilder;
    }
}
