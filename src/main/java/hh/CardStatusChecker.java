package hh;

import application.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import paymentapi.PaymentApiClient;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardStatusRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;

/**
 * Asks the payment gate whether a card payment went through.
 */
public class CardStatusChecker {

    /**
     * True only when the gate reports the payment as paid; any other state is false. An
     * unreachable gate, an error answer or an unreadable one end in IOException.
     */
    public static boolean check(CardStatusRequest request) throws IOException {
        Response<JsonObject> response = PaymentApiClient.getPaymentApi()
                .getPayment(ApplicationProvider.getInstance().getApiToken(), request.getPaymentId());
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("payment_aggregator response error");
        }
        try {
            GpayTransactionResponse data = new Gson().fromJson(response.body().get("data"), GpayTransactionResponse.class);
            return new PaymentState(data).isSuccess();
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            throw new IOException("payment_aggregator response error", e);
        }
    }
}
