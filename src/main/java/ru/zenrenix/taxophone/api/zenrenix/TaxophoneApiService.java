package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The order server. Every answer is {"code", "descr", "data"}; code 0 is success. Each call blocks
 * and gives null when the server can't be reached.
 */
public interface TaxophoneApiService {

    // Sign-in: the server sends a code by SMS to the phone, and the code gives the client a token.
    @POST("auth/code")
    Response<JsonObject> requestSmsCode(@Body JsonObject phone);

    @POST("auth/confirm")
    Response<JsonObject> confirmSmsCode(@Body JsonObject phoneAndCode);

    @GET("server_time")
    Response<JsonObject> getServerTime();

    @POST("client/options")
    Response<JsonObject> sendClientOptions(@Header("Token") String applicationToken, @Body JsonObject options);

    // The app's settings (the signed-in client's own: its privacy policy accepted or pending), cities and their taxi companies: served by the registration address.
    @GET("settings")
    Response<JsonObject> getSettings(@Header("Token") String token);

    @GET("cities")
    Response<JsonObject> getCities();

    @GET("companies")
    Response<JsonObject> getCompanies(@Query("city_id") String cityId);

    @GET("tariffs")
    Response<JsonObject> getTariffs(@Header("Token") String token);

    // The free crews near the user.
    @GET("crews")
    Response<JsonObject> getCrews(@Header("Token") String token);

    // One crew's card: driver and car; with details, the driver's rating and photo.
    @GET("crew")
    Response<JsonObject> getCrew(@Header("Token") String token, @Query("crew_id") int crewId, @Query("details") boolean details);

    // Deletes the signed-in client's account; code 110 while it has an active order.
    @POST("delete")
    Response<JsonObject> deleteAccount(@Header("Token") String token);

    @GET("requirements")
    Response<JsonObject> getRequirements(@Header("Token") String token);

    @GET("clients")
    Response<JsonObject> getClients(@Header("Token") String token);

    @GET("client_info")
    Response<JsonObject> getClientInfo(@Header("Token") String token, @Query("client_id") String clientId);

    @POST("client_info")
    Response<JsonObject> updateClientInfo(@Header("Token") String token, @Body JsonObject info);

    @GET("addresses")
    Response<JsonObject> getSavedAddresses(@Header("Token") String token);

    @POST("addresses")
    Response<JsonObject> saveAddress(@Header("Token") String token, @Body JsonObject address);

    @POST("addresses/delete")
    Response<JsonObject> deleteSavedAddress(@Header("Token") String token, @Body JsonObject addressId);

    @GET("addresses/search")
    Response<JsonObject> searchAddresses(@Query("search_street") boolean searchStreet,
                                         @Query("search_point") boolean searchPoint,
                                         @Query("contains_city") boolean isContainsCity,
                                         @Query("city") String city,
                                         @Query("street") String street,
                                         @Query("house") String house,
                                         @Query("point") String point,
                                         @Query("search_in_google") boolean isSearchCity,
                                         @Query("search_in_tm") boolean isSearchCityTm,
                                         @Query("search_in_2gis") boolean isSearchCity2Gis);

    @POST("addresses/by_location")
    Response<JsonObject> searchByLocation(@Body JsonObject query);

    @POST("order/cost")
    Response<JsonObject> calculateCost(@Header("Token") String token, @Body JsonObject order);

    @POST("order/create")
    Response<JsonObject> createOrderRequest(@Header("Token") String token, @Query("guid") String guid, @Body JsonObject order);

    @GET("order/state")
    Response<JsonObject> getOrderState(@Header("Token") String token,
                                       @Query("order_id") String orderId,
                                       @Query("from_history") boolean orderFromHistory,
                                       @Query("last_stop_time") String lastStopTime,
                                       @Query("full_route") boolean getFullRoute,
                                       @Query("always_live") boolean alwaysLive,
                                       @Query("state_load") boolean isOrderStateLoad,
                                       @Query("need_cost") boolean getOrderCost,
                                       @Query("live_order_ids") String liveOrderIds,
                                       @Query("group_id") String groupId);

    @GET("orders/state")
    Response<JsonObject> getOrdersState(@Header("Token") String token, @Query("full") boolean full,
                                        @Query("order_id") String orderId, @Query("vtm_key") String vtmKey);

    @GET("order/route")
    Response<JsonObject> fetchOrderRoute(@Query("order_id") long orderId, @Header("Token") String token, @Query("vtm_group") String vtmGroup);

    @POST("order/update")
    Response<JsonObject> updateOrderParams(@Header("Token") String token, @Body JsonObject params);

    @GET("order/cancel_penalty")
    Response<JsonObject> getCancelPenalty(@Header("Token") String token, @Query("order_id") long orderId);

    @GET("order/cancel_reasons")
    Response<JsonObject> getCancelReasons(@Header("Token") String token);

    @POST("order/cancel")
    Response<JsonObject> cancelOrderRequest(@Header("Token") String token, @Body JsonObject orderId);

    @POST("order/cancel_with_penalty")
    Response<JsonObject> cancelOrderWithPenalty(@Header("Token") String token, @Body JsonObject params);

    @POST("order/notify_driver")
    Response<JsonObject> notifyDriver(@Header("Token") String token, @Body JsonObject orderId);

    @POST("order/connect_driver")
    Response<JsonObject> connectDriverRequest(@Header("Token") String token, @Body JsonObject orderId);

    @GET("order/chat")
    Response<JsonObject> getChatMessages(@Header("Token") String token, @Query("order_id") long orderId);

    @POST("order/chat")
    Response<JsonObject> sendChatMessage(@Header("Token") String token, @Body JsonObject message);

    @POST("order/feedback")
    Response<JsonObject> postFeedback(@Header("Token") String token, @Body JsonObject feedback);

    @POST("order/photo")
    Response<JsonObject> postPhoto(@Header("Token") String token, @Body JsonObject photo);

    @GET("order/photo")
    Response<JsonObject> getPhotoUrl(@Header("Token") String token, @Query("order_id") long orderId, @Query("number") int number);

    @POST("order/payment")
    Response<JsonObject> postPayment(@Header("Token") String token, @Body JsonObject payment);

    @GET("orders/history")
    Response<JsonObject> getOrdersHistory(@Header("Token") String token, @Query("date_sort") boolean dateSort,
                                          @Query("date") String date, @Query("page") int page);

    @POST("orders/history/delete")
    Response<JsonObject> deleteOrderFromHistory(@Header("Token") String token, @Body JsonObject orderId);

    @GET("news")
    Response<JsonObject> getNews(@Header("Token") String token);

    @POST("news/read")
    Response<JsonObject> markNewsRead(@Header("Token") String token, @Body JsonObject newsId);

    @POST("news/delete")
    Response<JsonObject> deleteNews(@Header("Token") String token, @Body JsonObject newsId);

    // The client's own promo code to share with friends, and what it gives.
    @GET("promo_code")
    Response<JsonObject> getPromoCode(@Header("Token") String token);

    // What a code the user entered gives: its kind and a fixed order price.
    @POST("promo_code/check")
    Response<JsonObject> checkPromoCode(@Header("Token") String token, @Body JsonObject code);

    @POST("privacy_policy/accept")
    Response<JsonObject> acceptPrivacyPolicy(@Header("Token") String token);

    @GET("balance")
    Response<JsonObject> getBalance(@Header("Token") String token, @Query("client_id") String clientId);

    @GET("balance/history")
    Response<JsonObject> getBalanceHistory(@Header("Token") String token, @Query("client_id") String clientId);

    // An invoice for the sum to top up a company account, sent to the client's e-mail.
    @POST("invoice")
    Response<JsonObject> requestInvoice(@Header("Token") String token, @Body JsonObject invoice);

    @GET("family")
    Response<JsonObject> getFamilyMembers(@Header("Token") String token);

    @POST("family/add")
    Response<JsonObject> addFamilyMember(@Header("Token") String token, @Body JsonObject member);

    @POST("family/employee")
    Response<JsonObject> changeFamilyMember(@Header("Token") String token, @Body JsonObject change);

    @POST("family/account")
    Response<JsonObject> changeFamilyAccount(@Header("Token") String token, @Body JsonObject account);

    @POST("family/delete")
    Response<JsonObject> deleteFamilyMember(@Header("Token") String token, @Body JsonObject member);

    // The company's special-transport work types, each with its shift length and attributes.
    @GET("special_transport/work_types")
    Response<JsonObject> getWorkTypes(@Header("Token") String token);

    // Creates (no id) or changes the special-transport order being made; answers it with its times.
    @POST("special_transport/order")
    Response<JsonObject> updateSpecialTransportOrder(@Header("Token") String token, @Body JsonObject order);

    // Marks a road event (type, place, comment) on the map; answers it with its id.
    @POST("road_events")
    Response<JsonObject> createRoadEvent(@Header("Token") String token, @Body JsonObject event);

    // The client's special-transport bundles, each with its orders and their states.
    @GET("special_transport/bundles")
    Response<JsonObject> getBundles(@Header("Token") String token);

    // The free crews near a point.
    @GET("crews")
    Response<JsonObject> getCrewsNear(@Header("Token") String token, @Query("lat") double latitude, @Query("lon") double longitude);
}
