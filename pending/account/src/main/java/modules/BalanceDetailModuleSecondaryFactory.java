package modules;

import app.balancedetail.presenter.BalanceDetailView;
import app.di3.BalanceDetailModule;

/**
 * Provide factory for BalanceDetailModule's view: every call asks the module for a new one.
 */
public final class BalanceDetailModuleSecondaryFactory {
    private BalanceDetailModuleSecondaryFactory() {
    }

    public static BalanceDetailView provide(BalanceDetailModule module) {
        return module.provideView();
    }
}
