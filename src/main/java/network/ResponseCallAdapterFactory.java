/*
 * Adapts Retrofit service methods whose return type is a parameterized Response: get accepts only
 * those, hands Retrofit the body type to convert, and the returned adapter executes each call
 * itself.
 */
package network;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lets a service method return Response<T>: the call runs at once on the calling thread, and a
 * failed connection gives null.
 */
public class ResponseCallAdapterFactory extends CallAdapter.Factory {

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Returning null tells Retrofit this factory declines the type, so a raw Response or any
        // other return type goes to the next adapter factory.
        if (getRawType(returnType) != Response.class || !(returnType instanceof ParameterizedType)) {
            return null;
        }
        // For Response<User>, bodyType is User, the type the Gson converter decodes the body into.
        Type bodyType = getParameterUpperBound(0, (ParameterizedType) returnType);
        return new CallAdapter<Object, Response<Object>>() {
            @Override
            public Type responseType() {
                return bodyType;
            }

            @Override
            public Response<Object> adapt(Call<Object> call) {
                try {
                    // An HTTP error status still yields a Response; only an IOException leads to
                    // null.
                    return call.execute();
                } catch (IOException e) {
                    return null;
                }
            }
        };
    }
}
