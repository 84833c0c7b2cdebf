package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The second address search provider: text search near a point ("lon,lat").
 */
public interface YandexApiService {

    @GET("geocode")
    Response<JsonObject> geocode(@Query("geocode") String text, @Query("ll") String lonLat, @Query("results") int results);
}
