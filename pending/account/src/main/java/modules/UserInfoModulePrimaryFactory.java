package modules;

import app.di3.UserInfoModule;

import profile.UserInfoPresenterFactory;

/**
 * Provide factory for UserInfoModule's presenter: every call asks the module for a new one.
 */
public final class UserInfoModulePrimaryFactory {
    private UserInfoModulePrimaryFactory() {
    }

    public static UserInfoPresenterFactory provide(UserInfoModule module) {
        return module.providePresenter();
    }
}
