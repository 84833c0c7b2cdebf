package app.di3;

import session.AppSession;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one AppSession it was built with.
 */
@Module
public class AppSessionModule {
    private final AppSession appSession;

    public AppSessionModule(AppSession appSession) {
        this.appSession = appSession;
    }

    @Provides
    AppSession provideAppSession() {
        return appSession;
    }
}
