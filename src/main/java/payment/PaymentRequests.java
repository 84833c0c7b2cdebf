/*
 * Builds request models and JSON bodies for a payment gateway and sends them through
 * PaymentApiClient: Google Pay order payments, confirming and cancelling a gateway transaction,
 * balance refills, and tips tied to an order. The request models are filled from shared
 * singletons: VTM key, phone, email, API token, transaction mode, and an amount taken from the
 * cost estimate or the payment options. The pay, confirm and cancel methods pass these models
 * through the build*Json helpers, which wrap attributes in a data/type/attributes envelope. They
 * post the body and map the response's data object to a transaction model with Gson. A
 * non-successful response, an empty body or a parse failure ends in IOException, and missing
 * mandatory fields raise IllegalArgumentException before anything is sent.
 */
package payment;

import android.text.TextUtils;

import application.ApplicationProvider;

import clientinfo.ClientInfoProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import crew.Crew;

import app.crew.CrewTypeManager;

import logging.ErrorReporter;

import java.io.IOException;
import java.lang.reflect.Modifier;

import app.order.OrderManager;

import app.order2.Order;

import paymentapi.PaymentApiClient;

import app.payment.PaymentManager;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.OrderPaymentRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentConfirmRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentDetails;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.Refill;

import settings.AppSettings;

import vtm.VtmGroupProvider;

public class PaymentRequests {
    /*
     ***********************************************************************************************
     * COMMON
     *
     */

    //gateway payment service requests

    private static double getPaymentAmount() {
        // Picks the first positive amount in this order: cash, card, total. With cash 0, card 350
        // and total 400 it returns 350. Without payment options it returns 0.
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        if (paymentOptions != null) {
            double cash = paymentOptions.getCashSum();
            double card = paymentOptions.getCardSum();
            double total = paymentOptions.getTotalSum();
            if (cash > 0) return cash;
            if (card > 0) return card;
            return total;
        }
        return 0;
    }

    private static long getBonusId() {
        // Returns the current order's id, or 0 when there is no current order.
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null ? 0 : order.getOrderId();
    }

    /**
     * Uses the preliminary cost for the current crew type. If there is no preliminary info, or
     * that cost is exactly 0, it falls back to the crew type's base cost. With no crew type
     * selected it returns 0.
     */
    private static double getCostEstimate() {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (currentCrewType == null) return 0;

        double costEstimate = 0;
        OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (orderPreliminaryInfo != null) {
            costEstimate = orderPreliminaryInfo.getCostFor(currentCrewType).getCost();
            if (costEstimate != 0) return costEstimate;
        }
        costEstimate = currentCrewType.getBaseCost();

        return costEstimate;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so each of the three required fields
     * must be non-empty or the body is not built.
     */
    private static JsonObject buildTipsByOrderJson(PaymentDetails paymentDetails) throws IllegalArgumentException {
        JsonObject content = new JsonObject();

        if (TextUtils.isEmpty(paymentDetails.getVtmKey())) throw new IllegalArgumentException("empty vtm key");
        if (TextUtils.isEmpty(paymentDetails.getPayToken())) throw new IllegalArgumentException("empty pay token");
        if (TextUtils.isEmpty(paymentDetails.getPaySystem())) throw new IllegalArgumentException("empty payment system");

        JsonObject data = new JsonObject();
        JsonObject atributes = new JsonObject();

        atributes.addProperty("owner_type", "client");
        atributes.addProperty("taxi_id", paymentDetails.getVtmKey());
        atributes.addProperty("phone", paymentDetails.getPhone());
        atributes.addProperty("email", paymentDetails.getEmail());
        atributes.addProperty("payment_systems", paymentDetails.getPaySystem());
        atributes.addProperty("pay_token", paymentDetails.getPayToken());
        // The amount comes from the client balance field and is sent as a string. account_id
        // carries the order id, while order_id carries the order number.
        atributes.addProperty("amount", String.valueOf(paymentDetails.getClientBalance()));
        atributes.addProperty("currency", paymentDetails.getCurrency());
        atributes.addProperty("account_id", paymentDetails.getOrderId());
        atributes.addProperty("order_id", String.valueOf(paymentDetails.getOrderNumber()));

        // The card info object is added only when both network and details are present; otherwise
        // "info" is omitted.
        PaymentOptions.GpayCardInfo gpayCardInfo = paymentDetails.getGpayCardInfo();
        if (gpayCardInfo != null && gpayCardInfo.cardDetails != null && gpayCardInfo.cardNetwork != null) {
            JsonObject gpayInfo = new JsonObject();
            gpayInfo.addProperty("cardNetwork", gpayCardInfo.cardNetwork);
            gpayInfo.addProperty("cardDetails", gpayCardInfo.cardDetails);
            atributes.add("info", gpayInfo);
        }

        data.addProperty("type", "tips_by_order");
        data.add("attributes", atributes);
        content.add("data", data);
        return content;
    }

    private static JsonObject buildOrderPaymentJson(OrderPaymentRequest paymentRequest) throws IllegalArgumentException {
        JsonObject content = new JsonObject();

        if (TextUtils.isEmpty(paymentRequest.getVtmKey())) throw new IllegalArgumentException("empty vtm key");
        if (TextUtils.isEmpty(paymentRequest.getPayToken())) throw new IllegalArgumentException("empty pay token");
        if (TextUtils.isEmpty(paymentRequest.getPaySystem())) throw new IllegalArgumentException("empty payment system");

        JsonObject data = new JsonObject();
        JsonObject atributes = new JsonObject();

        atributes.addProperty("owner_type", "client");
        atributes.addProperty("taxi_id", paymentRequest.getVtmKey());
        atributes.addProperty("phone", paymentRequest.getPhone());
        atributes.addProperty("email", paymentRequest.getEmail());
        atributes.addProperty("payment_systems", paymentRequest.getPaySystem());
        atributes.addProperty("pay_token", paymentRequest.getPayToken());
        atributes.addProperty("amount", String.valueOf(paymentRequest.getAmount()));
        atributes.addProperty("currency", paymentRequest.getCurrency());
        // order_id is left out entirely when the request carries no order id.
        if (paymentRequest.getOrderId() != null)
            atributes.addProperty("order_id", String.valueOf(paymentRequest.getOrderId()));

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.getGpayCardInfo() != null && paymentOptions.getGpayCardInfo().cardDetails != null && paymentOptions.getGpayCardInfo().cardNetwork != null) {
            JsonObject gpayInfo = new JsonObject();
            gpayInfo.addProperty("cardNetwork", paymentOptions.getGpayCardInfo().cardNetwork);
            gpayInfo.addProperty("cardDetails", paymentOptions.getGpayCardInfo().cardDetails);
            atributes.add("info", gpayInfo);
        }

        data.addProperty("type", "order_payments");
        data.add("attributes", atributes);
        content.add("data", data);
        return content;
    }

    private static JsonObject buildOrderIdJson(long orderId) throws IllegalArgumentException {
        JsonObject content = new JsonObject();

        // An id of 0 or less is rejected before any request is sent.
        if (orderId <= 0) throw new IllegalArgumentException("order id incorrect");

        JsonObject data = new JsonObject();
        JsonObject atributes = new JsonObject();

        atributes.addProperty("order_id", Long.toString(orderId));

        data.addProperty("type", "order_payments");
        data.add("attributes", atributes);
        content.add("data", data);
        return content;
    }

    /**
     * Besides the three fields checked by every builder, this one requires a client id other than
     * -1, because that id becomes receiver_id.
     */
    private static JsonObject buildBalancePaymentJson(PaymentDetails paymentDetails) throws IllegalArgumentException {
        JsonObject content = new JsonObject();

        if (TextUtils.isEmpty(paymentDetails.getVtmKey())) throw new IllegalArgumentException("empty vtm key");
        if (TextUtils.isEmpty(paymentDetails.getPayToken())) throw new IllegalArgumentException("empty pay token");
        if (TextUtils.isEmpty(paymentDetails.getPaySystem())) throw new IllegalArgumentException("empty payment system");
        if (paymentDetails.getClientId() == -1) throw new IllegalArgumentException("client info not exists");

        JsonObject data = new JsonObject();
        JsonObject atributes = new JsonObject();

        atributes.addProperty("owner_type", "client");
        atributes.addProperty("taxi_id", paymentDetails.getVtmKey());
        atributes.addProperty("phone", paymentDetails.getPhone());
        atributes.addProperty("email", paymentDetails.getEmail());
        atributes.addProperty("payment_systems", paymentDetails.getPaySystem());
        atributes.addProperty("pay_token", paymentDetails.getPayToken());
        atributes.addProperty("amount", String.valueOf(paymentDetails.getClientBalance()));
        atributes.addProperty("currency", paymentDetails.getCurrency());
        atributes.addProperty("receiver_id", String.valueOf(paymentDetails.getClientId()));

        PaymentOptions.GpayCardInfo gpayCardInfo = paymentDetails.getGpayCardInfo();
        if (gpayCardInfo != null && gpayCardInfo.cardDetails != null && gpayCardInfo.cardNetwork != null) {
            JsonObject gpayInfo = new JsonObject();
            gpayInfo.addProperty("cardNetwork", gpayCardInfo.cardNetwork);
            gpayInfo.addProperty("cardDetails", gpayCardInfo.cardDetails);
            atributes.add("info", gpayInfo);
        }

        data.addProperty("type", "balance_payments");
        data.add("attributes", atributes);
        content.add("data", data);
        return content;
    }

    /*
     ***********************************************************************************************
     * GPAY
     *
     */

    public static PaymentConfirmRequest buildGpayRequest() {
        // Returns null when no Google Pay transaction is stored. -1L fills the first constructor
        // argument, where buildGpayTransactionRequest passes the current order id.
        GpayTransaction gpayTransaction = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        if (gpayTransaction == null) return null;

        return new PaymentConfirmRequest(-1L, gpayTransaction.getPaymentId(), ApplicationProvider.getInstance().getApiToken());
    }

    public static OrderPaymentRequest buildGpayOrderPayment() {
        // The amount here is the crew-type cost estimate. The pay system is fixed to "gpay", the
        // transaction mode is upper-cased, and the bonus id is the current order id or 0.
        return new OrderPaymentRequest(
                getCostEstimate(),
                VtmGroupProvider.getInstance().getVtmKey(),
                AppSettings.getInstance().getPhone(),
                ClientInfoProvider.getInstance().getEmail(),
                PaymentManager.getInstance().getPaymentOptions().getGpayToken(),
                "gpay",
                PaymentManager.getInstance().getTransactionMode().toUpperCase(),
                ApplicationProvider.getInstance().getApiToken(),
                getBonusId());
    }

    public static OrderPaymentRequest buildGpayBalancePayment() {
        // Same as buildGpayOrderPayment, except that the amount is chosen from the payment
        // options: cash, then card, then total.
        return new OrderPaymentRequest(
                getPaymentAmount(),
                VtmGroupProvider.getInstance().getVtmKey(),
                AppSettings.getInstance().getPhone(),
                ClientInfoProvider.getInstance().getEmail(),
                PaymentManager.getInstance().getPaymentOptions().getGpayToken(),
                "gpay",
                PaymentManager.getInstance().getTransactionMode().toUpperCase(),
                ApplicationProvider.getInstance().getApiToken(),
                getBonusId());
    }

    public static PaymentConfirmRequest buildGpayTransactionRequest() {
        //make confirm_payment request for gpay
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Both a current order and a stored Google Pay transaction are required; if either is
        // missing, it returns null.
        if (order == null) return null;

        GpayTransaction gpayTransaction = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        if (gpayTransaction == null) return null;

        return new PaymentConfirmRequest(order.getOrderId(), gpayTransaction.getPaymentId(), ApplicationProvider.getInstance().getApiToken());
    }

    public static GpayTransaction payGpay(OrderPaymentRequest orderPaymentRequest) throws IOException, IllegalArgumentException {
        // buildOrderPaymentJson may also throw IllegalArgumentException if the VTM key, token or
        // pay system is empty.
        if (orderPaymentRequest == null) throw new IllegalArgumentException("request params error");

        Response<JsonObject> response = PaymentApiClient.getPaymentApi().postOrderPayment(orderPaymentRequest.getApiKey(), buildOrderPaymentJson(orderPaymentRequest));
        if (response == null || !response.isSuccessful()) throw new IOException("payment_aggregator response error");

        JsonObject jsonResponse = response.body();
        if (jsonResponse == null) throw new IOException("payment_aggregator response error");

        try {
            // A missing "data" member makes get() return null, so getAsJsonObject throws
            // NullPointerException. A data value that is not an object throws
            // IllegalStateException. Both are caught below.
            JsonObject responseData = jsonResponse.get("data").getAsJsonObject();
            // Excluding FINAL as well as TRANSIENT and STATIC means final fields of the response
            // model are neither filled nor written.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
            GpayTransactionResponse gpayTransaction = gson.fromJson(responseData, new TypeToken<GpayTransactionResponse>() {
            }.getType());
            return new GpayTransaction(gpayTransaction);
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            ErrorReporter.getInstance().reportError(e);
        }

        // Reached only when parsing failed, after the error has been reported.
        throw new IOException("payment_aggregator response error");
    }

    public static PaymentDetails createGpayRequest(PaymentOptions.GpayCardInfo cardInfo, String payToken, double amount) {
        // Crew and order id are passed as null; createGpayRequestWithOrder supplies both. The cost
        // estimate and the explicit amount are passed as separate arguments.
        return new PaymentDetails(
                getCostEstimate(),
                VtmGroupProvider.getInstance().getVtmKey(),
                AppSettings.getInstance().getPhone(),
                ClientInfoProvider.getInstance().getEmail(),
                payToken,
                "gpay",
                PaymentManager.getInstance().getTransactionMode().toUpperCase(),
                ApplicationProvider.getInstance().getApiToken(),
                null,
                ClientInfoProvider.getInstance().getClientInfo(),
                amount,
                cardInfo,
                null
        );
    }

    public static PaymentDetails createGpayRequestWithOrder(PaymentOptions.GpayCardInfo cardInfo, String payToken, double amount, Crew orderCrew, long orderId) {
        return new PaymentDetails(
                getCostEstimate(),
                VtmGroupProvider.getInstance().getVtmKey(),
                AppSettings.getInstance().getPhone(),
                ClientInfoProvider.getInstance().getEmail(),
                payToken,
                "gpay",
                PaymentManager.getInstance().getTransactionMode().toUpperCase(),
                ApplicationProvider.getInstance().getApiToken(),
                orderCrew,
                ClientInfoProvider.getInstance().getClientInfo(),
                amount,
                cardInfo,
                orderId
        );
    }

    public static boolean cancelPayment(PaymentConfirmRequest cancelPaymentRequest) throws IOException, IllegalArgumentException {
        if (cancelPaymentRequest == null) throw new IllegalArgumentException("request params error");
        Response<JsonObject> response = PaymentApiClient.getPaymentApi().cancelPayment(cancelPaymentRequest.getApiKey(), cancelPaymentRequest.getTransactionId());
        // Only HTTP 204 counts as success, so any other 2xx status still throws. Retrofit gives a
        // null body for 204, so a call that gets past this check returns true.
        if (response == null || !response.isSuccessful() || response.raw().code() != 204)
            throw new IOException("payment_aggregator response error");
        return response.body() == null;
    }

    public static boolean confirmPayment(PaymentConfirmRequest confirmPaymentRequest) throws IOException, IllegalArgumentException {
        // The order id is validated while the body is built, so an id of 0 or less throws
        // IllegalArgumentException before the request goes out.
        if (confirmPaymentRequest == null) throw new IllegalArgumentException("request params error");

        Response<JsonObject> response = PaymentApiClient
                .getPaymentApi()
                .confirmPaymentRequest(
                        confirmPaymentRequest.getApiKey(),
                        confirmPaymentRequest.getTransactionId(),
                        buildOrderIdJson(confirmPaymentRequest.getOrderId())
                );

        if (response == null || !response.isSuccessful() || response.raw().code() != 204)
            throw new IOException("payment_aggregator response error");
        return response.body() == null;
    }

    /*
     ***********************************************************************************************
     * BALANCE
     *
     */

    public static CashlessTransaction payFromBalance(PaymentDetails paymentDetails) throws IOException {
        // buildBalancePaymentJson runs before the request and can throw the unchecked
        // IllegalArgumentException for missing fields or client id -1.
        String apiKey = ApplicationProvider.getInstance().getApiToken();

        Response<JsonObject> response = PaymentApiClient.getPaymentApi().postBalancePayment(apiKey, buildBalancePaymentJson(paymentDetails));
        if (response != null && response.isSuccessful()) {
            JsonObject jsonResponse = response.body();
            if (jsonResponse != null) {
                try {
                    // getAsJsonObject with a member name returns the member cast to JsonObject, or
                    // null when "data" is absent.
                    JsonObject responseData = jsonResponse.getAsJsonObject("data");
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    Refill refill = gson.fromJson(responseData, new TypeToken<Refill>() {
                    }.getType());
                    return new CashlessTransaction(refill);
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorReporter.getInstance().reportError(e);
                }
            }
        }

        // Every path that did not return a transaction ends here: a failed or null response, a
        // null body, or a caught parse error. The exception has no message.
        throw new IOException();
    }

    /*
     ***********************************************************************************************
     * TIPS
     *
     */

    public static CashlessTransaction payTips(PaymentDetails paymentDetails) throws IOException, IllegalArgumentException {
        // Mirrors payFromBalance, but the body is built with type "tips_by_order" and posted to
        // the tips endpoint.
        String apiKey = ApplicationProvider.getInstance().getApiToken();

        Response<JsonObject> response = PaymentApiClient.getPaymentApi().postTipsByOrder(apiKey, buildTipsByOrderJson(paymentDetails));
        if (response != null && response.isSuccessful()) {
            JsonObject jsonResponse = response.body();
            if (jsonResponse != null) {
                try {
                    JsonObject responseData = jsonResponse.getAsJsonObject("data");
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    Refill refill = gson.fromJson(responseData, new TypeToken<Refill>() {
                    }.getType());
                    return new CashlessTransaction(refill);
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorReporter.getInstance().reportError(e);
                }
            }
        }

        // A failed response, an empty body and a reported parse error all end here with a
        // message-less IOException.
        throw new IOException();
    }
}
