package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import addresses.FavoriteAddressView;
import addresses.FavoriteAddressesPresenter;
import addresses.FavoritePresenter;

import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressesView;

/**
 * Hands the favourite-address screen a new presenter and a new view, both made on the screen's
 * context.
 */
@Module
public class FavoriteModule {
    private final Context context;

    public FavoriteModule(Context context) {
        this.context = context;
    }

    @Provides
    public FavoritePresenter providePresenter() {
        return new FavoriteAddressesPresenter(context);
    }

    @Provides
    public FavoriteAddressView provideView() {
        return new FavoriteAddressesView(context);
    }
}
