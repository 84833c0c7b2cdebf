package app.di3;

import addresses.FavoriteAddressView;

/**
 * Provide factory for FavoriteModule's view: every call asks the module for a new one.
 */
public final class FavoriteViewFactory {
    private FavoriteViewFactory() {
    }

    public static FavoriteAddressView create(FavoriteModule module) {
        return module.provideView();
    }
}
