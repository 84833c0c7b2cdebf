package app.di3;

import addresses.FavoritePresenter;

/**
 * Provide factory for FavoriteModule's presenter: every call asks the module for a new one.
 */
public final class FavoritePresenterFactory {
    private FavoritePresenterFactory() {
    }

    public static FavoritePresenter create(FavoriteModule module) {
        return module.providePresenter();
    }
}
