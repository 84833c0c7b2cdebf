package modules;

import app.di3.AuthModule;

import auth2.AuthScreen;

/**
 * Provide factory for AuthModule's view: every call asks the module for a new one.
 */
public final class AuthModuleSecondaryFactory {
    private AuthModuleSecondaryFactory() {
    }

    public static AuthScreen provide(AuthModule module) {
        return module.provideView();
    }
}
