package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.about.AboutPresenter;

import ru.zenrenix.taxophone.ui.about.AboutView;

/**
 * Hands the about screen a new presenter and a new view, both made on the screen's context.
 */
@Module
public class AboutModule {
    private final Context context;

    public AboutModule(Context context) {
        this.context = context;
    }

    @Provides
    public AboutPresenter providePresenter() {
        return new AboutPresenter();
    }

    @Provides
    public AboutView provideView() {
        return new AboutView(context);
    }
}
