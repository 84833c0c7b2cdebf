package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import auth2.AuthPresenter;
import auth2.AuthPresenter2;
import auth2.AuthScreen;

import ru.zenrenix.taxophone.ui.auth.AuthView;

/**
 * Hands the sign-in screen a new presenter and a new view, both made on the screen's context.
 */
@Module
public class AuthModule {
    private final Context context;

    public AuthModule(Context context) {
        this.context = context;
    }

    @Provides
    public AuthPresenter providePresenter() {
        return new AuthPresenter2(context);
    }

    @Provides
    public AuthScreen provideView() {
        return new AuthView(context);
    }
}
