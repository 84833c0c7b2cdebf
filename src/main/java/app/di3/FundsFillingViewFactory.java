package app.di3;

import app.payment3.PaymentFormView;

/**
 * Provide factory for FundsFillingModule's payment form: every call asks the module for a new one.
 */
public final class FundsFillingViewFactory {
    private FundsFillingViewFactory() {
    }

    public static PaymentFormView create(FundsFillingModule module) {
        return module.provideView();
    }
}
