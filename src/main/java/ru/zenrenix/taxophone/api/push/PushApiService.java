package ru.zenrenix.taxophone.api.push;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The push service: it keeps which device gets the pushes of which signed-in client.
 */
public interface PushApiService {

    @POST("devices")
    Response<JsonObject> registerDevice(@Body JsonObject device);

    @POST("devices/auth")
    Response<JsonObject> sendAuthToken(@Header("Token") String authToken);

    @POST("devices/remove")
    Response<JsonObject> unregisterDevice(@Body JsonObject device);
}
