package payment;

import app.order.OrderManager;
import app.order2.Order;
import app.payment2.PaymentSettings;

import application.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.io.IOException;

import logging.ErrorReporter;

import paymentapi.PaymentApiClient;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.Refill;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.TransactionInfo;

import settings.AppSettings;

import vtm.VtmGroupProvider;

/**
 * The payment gate's order, tips, cashless and bonus payments and their states. Each call blocks;
 * an unreachable gate, an error answer or an unreadable one end in IOException. Each payment call
 * makes a new payment.
 */
public class PaymentRemoteSource {

    private static String apiKey() {
        return ApplicationProvider.getInstance().getApiToken();
    }

    /** The payment resource under "data". */
    private static <T extends GpayTransactionResponse> T read(Response<JsonObject> response, Class<T> type) throws IOException {
        if (response != null && response.isSuccessful() && response.body() != null) {
            try {
                T data = new Gson().fromJson(response.body().get("data"), type);
                if (data != null) {
                    return data;
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }
        throw new IOException("payment_aggregator response error");
    }

    /** {"data": {"type", "attributes": {...}}} for a payment of the order by the pay system's token. */
    private static JsonObject payment(String type, String orderId, String phone, String paySystem, String payToken, double amount) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("owner_type", "client");
        attributes.addProperty("taxi_id", VtmGroupProvider.getInstance().getVtmKey());
        attributes.addProperty("phone", phone);
        attributes.addProperty("payment_systems", paySystem);
        attributes.addProperty("pay_token", payToken);
        attributes.addProperty("amount", String.valueOf(amount));
        attributes.addProperty("currency", PaymentSettings.getTransactionModeKey().toUpperCase());
        attributes.addProperty("order_id", orderId);
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.add("attributes", attributes);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private static String currentOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? String.valueOf(order.getOrderId()) : null;
    }

    private static TransactionInfo payOrder(String phone, String payToken, double amount) throws IOException {
        return new TransactionInfo(read(PaymentApiClient.getPaymentApi().postOrderPayment(apiKey(),
                payment("order_payments", currentOrderId(), phone, "card", payToken, amount)), GpayTransactionResponse.class));
    }

    public static TransactionInfo fetchTransactionDefault(Order order, boolean isCalc) throws IOException {
        return new TransactionInfo(read(PaymentApiClient.getPaymentApi().findPayment(apiKey(),
                String.valueOf(order.getOrderId()), null, "order_payments", isCalc), GpayTransactionResponse.class));
    }

    /** The payment of an order made for a client group. */
    public static TransactionInfo fetchTransactionFor(String groupCode, Order order, boolean isCalc) throws IOException {
        return new TransactionInfo(read(PaymentApiClient.getPaymentApi().findPayment(apiKey(),
                String.valueOf(order.getOrderId()), groupCode, "order_payments", isCalc), GpayTransactionResponse.class));
    }

    /** The owner's latest payment of the type, e.g. "balance_payments". */
    public static TransactionInfo fetchCashlessByPair(String ownerId, String type) throws IOException {
        return new TransactionInfo(read(PaymentApiClient.getPaymentApi().findPayment(apiKey(), null, ownerId, type, null),
                GpayTransactionResponse.class));
    }

    public static TransactionInfo fetchCashlessResult(String paymentId) throws IOException {
        return new TransactionInfo(read(PaymentApiClient.getPaymentApi().getPayment(apiKey(), paymentId), GpayTransactionResponse.class));
    }

    public static CashlessTransaction fetchCashlessInfo(String paymentId) throws IOException {
        return new CashlessTransaction(read(PaymentApiClient.getPaymentApi().getPayment(apiKey(), paymentId), Refill.class));
    }

    public static TipsTransaction fetchTips(String paymentId) throws IOException {
        return new TipsTransaction(read(PaymentApiClient.getPaymentApi().getPayment(apiKey(), paymentId), GpayTransactionResponse.class));
    }

    /** Refills the user's balance from a bound card. */
    public static CashlessTransaction fetchCashlessPayment(String cardId, double amount) throws IOException {
        return new CashlessTransaction(read(PaymentApiClient.getPaymentApi().postBalancePayment(apiKey(),
                payment("balance_payments", null, AppSettings.getInstance().getPhone(), "card", cardId, amount)), Refill.class));
    }

    /** Tips the current order's driver from the card. */
    public static TipsTransaction fetchTipsPayment(String cardId, double amount) throws IOException {
        return new TipsTransaction(read(PaymentApiClient.getPaymentApi().postTipsByOrder(apiKey(),
                payment("tips_by_order", currentOrderId(), AppSettings.getInstance().getPhone(), "card", cardId, amount)),
                GpayTransactionResponse.class));
    }

    /** Pays the current order with the card (or Google Pay card) token. */
    public static TransactionInfo payBonus(String payToken, double amount) throws IOException {
        return payOrder(AppSettings.getInstance().getPhone(), payToken, amount);
    }

    /** Pays the current order for a family member, by the member's phone. */
    public static TransactionInfo payBonusFor(String phone, String payToken, double amount) throws IOException {
        return payOrder(phone, payToken, amount);
    }

    /** Pays part of the order from the client's bonus; the answer tells the bonus left. */
    public static TransactionInfo requestBonus(String orderId, double amount) throws IOException {
        return new TransactionInfo(read(PaymentApiClient.getPaymentApi().postOrderPayment(apiKey(),
                payment("order_payments", orderId, AppSettings.getInstance().getPhone(), "bonus", "bonus", amount)),
                GpayTransactionResponse.class));
    }

    /** A state the gate sent without a status is an error. */
    public static Single<TransactionInfo> normalizeTransaction(TransactionInfo info) {
        return info.getStatus() == null
                ? Single.error(new IOException("payment_aggregator response error"))
                : Single.just(info);
    }
}
