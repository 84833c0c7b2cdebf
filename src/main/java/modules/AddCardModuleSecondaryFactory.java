package modules;

import app.di3.AddCardModule;

import ui.CardView;

/**
 * Provide factory for AddCardModule's card form: every call asks the module for a new one.
 */
public final class AddCardModuleSecondaryFactory {
    private AddCardModuleSecondaryFactory() {
    }

    public static CardView provide(AddCardModule module) {
        return module.provideView();
    }
}
