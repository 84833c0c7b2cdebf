package app.di3;

import app.payment.PaymentManager;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one PaymentManager it was built with.
 */
@Module
public class PaymentModule {
    private final PaymentManager paymentManager;

    public PaymentModule(PaymentManager paymentManager) {
        this.paymentManager = paymentManager;
    }

    @Provides
    PaymentManager providePaymentManager() {
        return paymentManager;
    }
}
