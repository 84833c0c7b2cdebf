package ru.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The third address search provider: text search near a point ("lon,lat"). AllaLinApiProvider
 * builds it with a plain Retrofit, so its calls are run by the caller.
 */
public interface AllaLinApiService {

    @GET("items")
    Call<JsonObject> search(@Query("q") String text, @Query("point") String lonLat, @Query("page_size") int pageSize);
}
