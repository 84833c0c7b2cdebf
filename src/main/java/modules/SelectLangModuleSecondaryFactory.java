package modules;

import app.di3.SelectLangModule;

import selectlang.SelectLangViewContract;

/**
 * Provide factory for SelectLangModule's view: every call asks the module for a new one.
 */
public final class SelectLangModuleSecondaryFactory {
    private SelectLangModuleSecondaryFactory() {
    }

    public static SelectLangViewContract provide(SelectLangModule module) {
        return module.provideView();
    }
}
