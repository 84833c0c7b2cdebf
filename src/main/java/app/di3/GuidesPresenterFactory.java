package app.di3;

import app.guides.GuidesPresenter;

/**
 * Provide factory for GuidesModule's presenter: every call asks the module for a new one.
 */
public final class GuidesPresenterFactory {
    private GuidesPresenterFactory() {
    }

    public static GuidesPresenter create(GuidesModule module) {
        return module.providePresenter();
    }
}
