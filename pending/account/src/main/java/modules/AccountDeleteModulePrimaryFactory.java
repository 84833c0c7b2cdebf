package modules;

import app.di3.AccountDeleteModule;

import account.delete.AccountDeleteContract;

/**
 * Provide factory for AccountDeleteModule's presenter: every call asks the module for a new one.
 */
public final class AccountDeleteModulePrimaryFactory {
    private AccountDeleteModulePrimaryFactory() {
    }

    public static AccountDeleteContract.Presenter provide(AccountDeleteModule module) {
        return module.providePresenter();
    }
}
