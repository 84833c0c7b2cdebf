package modules;

import app.balancedetail.presenter.BalanceDetailPresenter;
import app.di3.BalanceDetailModule;

/**
 * Provide factory for BalanceDetailModule's presenter: every call asks the module for a new one.
 */
public final class BalanceDetailModulePrimaryFactory {
    private BalanceDetailModulePrimaryFactory() {
    }

    public static BalanceDetailPresenter provide(BalanceDetailModule module) {
        return module.providePresenter();
    }
}
