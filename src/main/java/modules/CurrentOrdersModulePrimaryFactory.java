package modules;

import app.di3.CurrentOrdersModule;

import currentorders.CurrentOrdersPresenterContract;

/**
 * Provide factory for CurrentOrdersModule's presenter: every call asks the module for a new one.
 */
public final class CurrentOrdersModulePrimaryFactory {
    private CurrentOrdersModulePrimaryFactory() {
    }

    public static CurrentOrdersPresenterContract provide(CurrentOrdersModule module) {
        return module.providePresenter();
    }
}
