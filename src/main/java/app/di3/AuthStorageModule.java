package app.di3;

import auth.AuthStorage;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one AuthStorage it was built with.
 */
@Module
public class AuthStorageModule {
    private final AuthStorage authStorage;

    public AuthStorageModule(AuthStorage authStorage) {
        this.authStorage = authStorage;
    }

    @Provides
    AuthStorage provideAuthStorage() {
        return authStorage;
    }
}
