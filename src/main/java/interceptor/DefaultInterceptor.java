package interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The server addresses in the resources are on loopback. When the system property
 * "taxophone.port" is set (runs and tests start the stand-in server on a port of their own),
 * loopback requests go to that port.
 */
public class DefaultInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String port = System.getProperty("taxophone.port");
        if (port != null && "127.0.0.1".equals(request.url().host())) {
            request = request.newBuilder()
                    .url(request.url().newBuilder().port(Integer.parseInt(port)).build())
                    .build();
        }
        return chain.proceed(request);
    }
}
