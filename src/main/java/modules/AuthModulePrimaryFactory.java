package modules;

import app.di3.AuthModule;

import auth2.AuthPresenter;

/**
 * Provide factory for AuthModule's presenter: every call asks the module for a new one.
 */
public final class AuthModulePrimaryFactory {
    private AuthModulePrimaryFactory() {
    }

    public static AuthPresenter provide(AuthModule module) {
        return module.providePresenter();
    }
}
