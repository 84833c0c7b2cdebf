package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.tariffs.TariffsPresenter;
import app.tariffs.TariffsView2;
import app.tariffs.WebTariffsView;

import ru.zenrenix.taxophone.ui.tariffs.TariffsPageView;

/**
 * Hands the tariffs screen a new presenter and a new web page view, both made on the screen's context.
 */
@Module
public class TariffsModule {
    private final Context context;

    public TariffsModule(Context context) {
        this.context = context;
    }

    @Provides
    public TariffsView2 providePresenter() {
        return new TariffsPresenter();
    }

    @Provides
    public WebTariffsView provideView() {
        return new TariffsPageView(context);
    }
}
