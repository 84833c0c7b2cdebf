package app.di3;

import ru.zenrenix.taxophone.api.payment.PaymentGateService;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one PaymentGateService it was built with.
 */
@Module
public class PaymentGateModule {
    private final PaymentGateService paymentGateService;

    public PaymentGateModule(PaymentGateService paymentGateService) {
        this.paymentGateService = paymentGateService;
    }

    @Provides
    PaymentGateService providePaymentGateService() {
        return paymentGateService;
    }
}
