package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import selectlang.SelectLangPresenter;
import selectlang.SelectLangViewContract;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangView;

/**
 * Hands the language screen a new presenter and a new view, the view made on the screen's context.
 */
@Module
public class SelectLangModule {
    private final Context context;

    public SelectLangModule(Context context) {
        this.context = context;
    }

    @Provides
    public SelectLangPresenter providePresenter() {
        return new SelectLangPresenter();
    }

    @Provides
    public SelectLangViewContract provideView() {
        return new SelectLangView(context);
    }
}
