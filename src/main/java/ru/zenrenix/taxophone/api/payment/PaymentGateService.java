package ru.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The card payment gate, in JSON:API form: bodies and answers are {"data": {"type", "id",
 * "attributes"}}. Each call blocks and gives null when the gate can't be reached.
 */
public interface PaymentGateService {

    @POST("cards")
    Response<JsonObject> addCard(@Body JsonObject card);

    @PATCH("authorizations/{id}")
    Response<JsonObject> confirmAuthorization(@Path("id") String authorizationId, @Body JsonObject confirmation);

    @GET("cards")
    Response<JsonObject> getCards(@Header("Token") String accessToken, @Query("taxi_id") String vtmKey,
                                  @Query("owner_id") String ownerId, @Query("family") Boolean family);

    @PATCH("cards/{id}")
    Response<JsonObject> updateFamilyAvailable(@Path("id") String cardId, @Header("Token") String accessToken, @Body JsonObject update);

    /** Unbinds the card. */
    @DELETE("cards/{id}")
    Response<JsonObject> verifyCode(@Header("Token") String accessToken, @Path("id") String cardId);

    @GET("meta")
    Response<JsonObject> getMetaText(@Header("Token") String accessToken, @Query("taxi_id") String vtmKey);

    @POST("order_payments")
    Response<JsonObject> postOrderPayment(@Header("Token") String apiKey, @Body JsonObject payment);

    @POST("order_payments/{id}/confirm")
    Response<JsonObject> confirmPaymentRequest(@Header("Token") String apiKey, @Path("id") String transactionId, @Body JsonObject orderId);

    @DELETE("order_payments/{id}")
    Response<JsonObject> cancelPayment(@Header("Token") String apiKey, @Path("id") String transactionId);

    @POST("balance_payments")
    Response<JsonObject> postBalancePayment(@Header("Token") String apiKey, @Body JsonObject payment);

    @POST("tips_by_order")
    Response<JsonObject> postTipsByOrder(@Header("Token") String apiKey, @Body JsonObject payment);

    @GET("payments/{id}")
    Response<JsonObject> getPayment(@Header("Token") String apiKey, @Path("id") String transactionId);

    /**
     * The latest payment of the order or of the owner (a client group), of that type when given, or
     * a "new" one; null arguments are left out. calc asks for the payment of the calculated fare.
     */
    @GET("payments")
    Response<JsonObject> findPayment(@Header("Token") String apiKey, @Query("order_id") String orderId,
                                     @Query("owner_id") String ownerId, @Query("type") String type, @Query("calc") Boolean calc);
}
