package modules;

import app.di3.CurrentOrdersModule;

import currentorders.CurrentOrdersViewContract;

/**
 * Provide factory for CurrentOrdersModule's view: every call asks the module for a new one.
 */
public final class CurrentOrdersModuleSecondaryFactory {
    private CurrentOrdersModuleSecondaryFactory() {
    }

    public static CurrentOrdersViewContract provide(CurrentOrdersModule module) {
        return module.provideView();
    }
}
