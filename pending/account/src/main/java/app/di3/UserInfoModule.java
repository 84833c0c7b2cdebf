package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import profile.ProfilePresenter;
import profile.UserInfoPresenterFactory;
import profile.UserInfoView2;

import ru.zenrenix.taxophone.ui.user_info.UserInfoView;

/**
 * Hands the profile screen a new presenter and a new view, both made on the screen's context.
 */
@Module
public class UserInfoModule {
    private final Context context;

    public UserInfoModule(Context context) {
        this.context = context;
    }

    @Provides
    public UserInfoPresenterFactory providePresenter() {
        return new ProfilePresenter(context);
    }

    @Provides
    public UserInfoView2 provideView() {
        return new UserInfoView(context);
    }
}
