package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The geocoder: address search near a point, and the time zone of a point.
 */
public interface TMGeoserviceApiService {

    @GET("timezone")
    Response<JsonObject> getTimeZone(@Query("lat") double latitude, @Query("lon") double longitude);

    /** The method is TaxophoneApiParamsKeeper.geocoderSearchMethod(). */
    @GET("{method}")
    Response<JsonObject> search(@Path("method") String method, @Query("text") String text,
                                @Query("lat") double latitude, @Query("lon") double longitude, @Query("limit") int limit);
}
