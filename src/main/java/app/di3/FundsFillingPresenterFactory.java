package app.di3;

import app.payment3.FundsFillingView2;

/**
 * Provide factory for FundsFillingModule's presenter: every call asks the module for a new one.
 */
public final class FundsFillingPresenterFactory {
    private FundsFillingPresenterFactory() {
    }

    public static FundsFillingView2 create(FundsFillingModule module) {
        return module.providePresenter();
    }
}
