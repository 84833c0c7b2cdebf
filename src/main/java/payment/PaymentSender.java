/*
 * Builds the payment report for the current order from the sums passed in plus shared state:
 * PaymentManager options and total, and the current order. It posts the report through ApiClient.
 * The JSON carries three flags (cashless, bonus, bank card), cash and card sums chosen by payment
 * method and by whether the payment is final, an auto_payment object naming the pay system, and
 * bonus and cashless sums. sendPayment returns normally only when the HTTP call succeeds and the
 * body's "code" is 0.
 */
package payment;

import api.ApiClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import logging.ErrorReporter;

import java.io.IOException;

import app.order.OrderManager;

import app.order2.Order;

import app.payment.PaymentManager;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import settings.AppSettings;

public class PaymentSender {

    private static JsonObject buildPaymentJson(double bonusSum, double cash, double cashlessSum, double cardSum, boolean isFinalPayment, boolean paidFromButton) {
        JsonObject paymentJson = new JsonObject();
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The payment options must be non-null; every branch below dereferences them.
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        double totalSum = paymentManager.getTotalSum();

        Order order = OrderManager.getInstance().getCurrentOrder();
        // With no current order, order_id is sent as 0.
        long orderId = order != null ? order.getOrderId() : 0;
        paymentJson.addProperty("order_id", orderId);
        // Also true when a cashless payment is covered entirely by bonus. With bonus 300 and total
        // 300, exact double equality holds.
        paymentJson.addProperty("cashless", paymentOptions.isCashlessForced() || cashlessSum > 0 || (paymentOptions.isCashlessPayment() && bonusSum == totalSum));
        // The bonus flag is set when bonus covers a positive total, when bonus is chosen but none
        // is spent, or when commission is included. Later branches read it back from the JSON.
        paymentJson.addProperty("client_use_bonus", (bonusSum == totalSum && totalSum > 0) || (paymentOptions.isUseBonus() && bonusSum == 0) || paymentOptions.isCommissionIncluded());
        paymentJson.addProperty("client_use_bank_card",
                paymentOptions.isQrPayment() ||
                        (paymentOptions.isQrSelected() && cardSum > 0) ||
                        ((cardSum > 0 || bonusSum == totalSum) && paymentOptions.isClientUseBankCard() && paymentOptions.hasNoPaySystem()) ||
                        (!isFinalPayment && cash > 0 && paymentOptions.isClientUseBankCard() && paymentOptions.hasNoPaySystem()) ||
                        paymentOptions.isCardPayment()
        );

        //card, gpay or QR payment
        if (paymentOptions.isCardPayment() || paymentOptions.isGpayPayment() || paymentOptions.isQrPayment()) {
            // In the non-final step, sums are sent only without the bonus flag, and cash_sum takes
            // the larger of cash and card: cash 0 and card 420 give 420. In the final step, the
            // card amount moves to bank_card_sum.
            if (!isFinalPayment) {
                if (!paymentJson.get("client_use_bonus").getAsBoolean()) {
                    paymentJson.addProperty("cash_sum", Math.max(cash, cardSum));
                    paymentJson.addProperty("bank_card_sum", 0d);
                }
            } else {
                paymentJson.addProperty("cash_sum", 0d);
                paymentJson.addProperty("bank_card_sum", cardSum);
            }
        }
        //not card payment
        else if (isFinalPayment && paymentOptions.getTotalSum() > cardSum && paymentOptions.isClientUseBankCard() && cash > 0) {
            paymentJson.addProperty("cash_sum", cash);
            paymentJson.addProperty("bank_card_sum", cardSum);
        } else {
            if (!paymentJson.get("client_use_bonus").getAsBoolean()) {
                // If a cashless part covers only some of the total and bonus does not make up the
                // rest, the remainder goes to cash: total 500 and cashless 200 with bonus 0 give
                // 300. With bonus 300, cash is used instead.
                paymentJson.addProperty("cash_sum", cashlessSum > 0 && paymentOptions.getTotalSum() != cashlessSum
                        && !(bonusSum == paymentOptions.getTotalSum() - cashlessSum) ? paymentOptions.getTotalSum() - cashlessSum : cash);
                paymentJson.addProperty("bank_card_sum", 0d);
            }
        }
        JsonObject autoPaymentJson = new JsonObject();
        // Google Pay is named when the payment came from the button or Google Pay is not ready.
        // Card is named when it came from the button or cash is allowed. card_id is added only for
        // a non-empty selected card.
        if (paymentOptions.isGpayPayment() && (paidFromButton || !paymentManager.isGpayReady())) {
            autoPaymentJson.addProperty("pay_system", "gpay");
            autoPaymentJson.addProperty("card_id", "");
        } else if (paymentOptions.isCardPayment() && (paidFromButton || paymentManager.isCashAllowed())) {
            autoPaymentJson.addProperty("pay_system", "card");
            String cardId = paymentOptions.getSelectedCardId();
            if (cardId != null && !cardId.isEmpty()) {
                autoPaymentJson.addProperty("card_id", cardId);
            }
        } else if (paymentOptions.isQrPayment()) {
            autoPaymentJson.addProperty("pay_system", "qr");
            autoPaymentJson.addProperty("card_id", "");
        }
        // empty fields
        else {
            autoPaymentJson.addProperty("pay_system", "");
            autoPaymentJson.addProperty("card_id", "");
        }
        paymentJson.add("auto_payment", autoPaymentJson);

        // addProperty replaces an existing member, so a positive cash here overwrites any cash_sum
        // set above.
        if (isFinalPayment) {
            paymentJson.addProperty("cashless_sum", cashlessSum);
            if (cash > 0) {
                paymentJson.addProperty("cash_sum", cash);
            }
            paymentJson.addProperty("bonus_sum", bonusSum);
        } else if (!paymentJson.get("client_use_bonus").getAsBoolean()) {
            paymentJson.addProperty("cashless_sum", cashlessSum);
            if (!paymentOptions.isCommissionIncluded()) {
                paymentJson.addProperty("bonus_sum", bonusSum);
            }
        } else if (bonusSum > 0 && !paymentOptions.isCommissionIncluded()) {
            paymentJson.addProperty("bonus_sum", bonusSum);
        }

        paymentJson.addProperty("is_final", isFinalPayment);

        return paymentJson;
    }

    public static void sendPayment(double bonusSum, double cash, double cashlessSum, double cardSum,
                                   boolean isFinalPayment, boolean paidFromButton) throws IOException {

        String apiKey = AppSettings.getInstance().getApiToken();
        JsonObject paymentJson = buildPaymentJson(bonusSum, cash, cashlessSum, cardSum, isFinalPayment, paidFromButton);
        Response<JsonObject> response = ApiClient.getApi().postPayment(apiKey, paymentJson);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonResponse = response.body();
                // IOException is not among the caught types, so this one, and the one carrying a
                // non-zero code, reach the caller directly.
                if (jsonResponse == null) throw new IOException();
                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) return;
                throw new IOException(String.valueOf(code));
            } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }
        // Reached on a null or non-successful response, or after a reported parse error.
        throw new IOException();
    }
}
