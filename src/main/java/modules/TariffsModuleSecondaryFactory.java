package modules;

import app.di3.TariffsModule;

import app.tariffs.WebTariffsView;

/**
 * Provide factory for TariffsModule's web page view: every call asks the module for a new one.
 */
public final class TariffsModuleSecondaryFactory {
    private TariffsModuleSecondaryFactory() {
    }

    public static WebTariffsView provide(TariffsModule module) {
        return module.provideView();
    }
}
