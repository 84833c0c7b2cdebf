package app.di3;

import ru.zenrenix.taxophone.api.payment.PaymentGateService;

import dagger.internal.Factory;

/**
 * Provide factory for PaymentGateModule: each get() asks the module again; the component caches the result.
 */
public final class ModulePaymentGate implements Factory<PaymentGateService> {
    private final PaymentGateModule module;

    private ModulePaymentGate(PaymentGateModule module) {
        this.module = module;
    }

    @Override
    public PaymentGateService get() {
        return module.providePaymentGateService();
    }

    public static ModulePaymentGate create(PaymentGateModule module) {
        return new ModulePaymentGate(module);
    }
}
