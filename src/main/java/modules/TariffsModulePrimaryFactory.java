package modules;

import app.di3.TariffsModule;

import app.tariffs.TariffsView2;

/**
 * Provide factory for TariffsModule's presenter: every call asks the module for a new one.
 */
public final class TariffsModulePrimaryFactory {
    private TariffsModulePrimaryFactory() {
    }

    public static TariffsView2 provide(TariffsModule module) {
        return module.providePresenter();
    }
}
