package modules;

import app.di3.AccountDeleteModule;

import account.delete.AccountDeleteView;

/**
 * Provide factory for AccountDeleteModule's view: every call asks the module for a new one.
 */
public final class AccountDeleteModuleSecondaryFactory {
    private AccountDeleteModuleSecondaryFactory() {
    }

    public static AccountDeleteView provide(AccountDeleteModule module) {
        return module.provideView();
    }
}
