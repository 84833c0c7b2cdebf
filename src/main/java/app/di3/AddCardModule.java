package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import ru.zenrenix.taxophone.ui.add_card.AddCardView;

import ui.AddCardPresenter;
import ui.CardView;
import ui.MainMenuView;

/**
 * Hands the add-card screen a new presenter and a new card form, both made on the screen's context.
 */
@Module
public class AddCardModule {
    private final Context context;

    public AddCardModule(Context context) {
        this.context = context;
    }

    @Provides
    public MainMenuView providePresenter() {
        return new AddCardPresenter(context);
    }

    @Provides
    public CardView provideView() {
        return new AddCardView(context);
    }
}
