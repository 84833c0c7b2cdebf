package modules;

import app.di3.AddCardModule;

import ui.MainMenuView;

/**
 * Provide factory for AddCardModule's presenter: every call asks the module for a new one.
 */
public final class AddCardModulePrimaryFactory {
    private AddCardModulePrimaryFactory() {
    }

    public static MainMenuView provide(AddCardModule module) {
        return module.providePresenter();
    }
}
