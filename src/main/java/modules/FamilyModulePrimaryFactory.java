package modules;

import app.di3.FamilyModule;

import app.family.FamilyPresenter;

/**
 * Provide factory for FamilyModule's presenter: every call asks the module for a new one.
 */
public final class FamilyModulePrimaryFactory {
    private FamilyModulePrimaryFactory() {
    }

    public static FamilyPresenter provide(FamilyModule module) {
        return module.providePresenter();
    }
}
