package app.di3;

import android.content.Context;

import app.family.FamilyMembersPresenter;
import app.family.FamilyPresenter;
import app.family.FamilyView2;

import dagger.Module;
import dagger.Provides;

import ru.zenrenix.taxophone.ui.family.views.FamilyMembersView;

/**
 * Hands the family screen a new presenter and a new view, both made on the screen's context.
 */
@Module
public class FamilyModule {
    private final Context context;

    public FamilyModule(Context context) {
        this.context = context;
    }

    @Provides
    public FamilyPresenter providePresenter() {
        return new FamilyMembersPresenter(context);
    }

    @Provides
    public FamilyView2 provideView() {
        return new FamilyMembersView(context);
    }
}
