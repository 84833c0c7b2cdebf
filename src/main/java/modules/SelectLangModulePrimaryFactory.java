package modules;

import app.di3.SelectLangModule;

import selectlang.SelectLangPresenter;

/**
 * Provide factory for SelectLangModule's presenter: every call asks the module for a new one.
 */
public final class SelectLangModulePrimaryFactory {
    private SelectLangModulePrimaryFactory() {
    }

    public static SelectLangPresenter provide(SelectLangModule module) {
        return module.providePresenter();
    }
}
