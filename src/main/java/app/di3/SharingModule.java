package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import ru.zenrenix.taxophone.ui.sharing.SharingView;
import sharing.SharingPresenter;
import sharing.SharingPresenter2;
import sharing.SharingView2;

/**
 * Hands the sharing screen a new presenter and a new view, both made on the screen's context.
 */
@Module
public class SharingModule {
    private final Context context;

    public SharingModule(Context context) {
        this.context = context;
    }

    @Provides
    public SharingPresenter providePresenter() {
        return new SharingPresenter2(context);
    }

    @Provides
    public SharingView2 provideView() {
        return new SharingView(context);
    }
}
