package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.guides.GuidesPresenter;

import ru.zenrenix.taxophone.ui.guides.GuidesView;

/**
 * Hands the guides screen a new presenter and a new view, the view made on the screen's context.
 */
@Module
public class GuidesModule {
    private final Context context;

    public GuidesModule(Context context) {
        this.context = context;
    }

    @Provides
    public GuidesPresenter providePresenter() {
        return new GuidesPresenter();
    }

    @Provides
    public GuidesView provideView() {
        return new GuidesView(context);
    }
}
