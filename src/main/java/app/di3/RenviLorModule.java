package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import renvilor.RenviLorDetailViewContract;
import renvilor.RenviLorPresenter;
import renvilor.RenviLorView;

import ru.zenrenix.taxophone.ui.bundles_history.views.BundlesHistoryContentView;

/**
 * Hands the bundles history screen a new presenter and a new content view, made on the screen's
 * context.
 */
@Module
public class RenviLorModule {
    private final Context context;

    public RenviLorModule(Context context) {
        this.context = context;
    }

    @Provides
    public RenviLorView provideHistoryView() {
        return new RenviLorPresenter();
    }

    @Provides
    public RenviLorDetailViewContract provideDetailView() {
        return new BundlesHistoryContentView(context);
    }
}
