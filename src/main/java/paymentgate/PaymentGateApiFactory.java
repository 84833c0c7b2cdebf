package paymentgate;

import network.BaseHttpConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.payment.PaymentGateService;

/**
 * Builds the card payment gate's service on payment_gate_address.
 */
public class PaymentGateApiFactory {

    public PaymentGateService getService() {
        return new BaseHttpConfig().createService(R.string.payment_gate_address, PaymentGateService.class);
    }
}
