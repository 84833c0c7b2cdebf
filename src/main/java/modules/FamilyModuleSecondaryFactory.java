package modules;

import app.di3.FamilyModule;

import app.family.FamilyView2;

/**
 * Provide factory for FamilyModule's view: every call asks the module for a new one.
 */
public final class FamilyModuleSecondaryFactory {
    private FamilyModuleSecondaryFactory() {
    }

    public static FamilyView2 provide(FamilyModule module) {
        return module.provideView();
    }
}
