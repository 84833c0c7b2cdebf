package app.di3;

import app.payment.PaymentManager;

import dagger.internal.Factory;

/**
 * Provide factory for PaymentModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleBundleHistory implements Factory<PaymentManager> {
    private final PaymentModule module;

    private ModuleBundleHistory(PaymentModule module) {
        this.module = module;
    }

    @Override
    public PaymentManager get() {
        return module.providePaymentManager();
    }

    public static ModuleBundleHistory create(PaymentModule module) {
        return new ModuleBundleHistory(module);
    }
}
