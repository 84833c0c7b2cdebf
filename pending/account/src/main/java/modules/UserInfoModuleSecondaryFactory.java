package modules;

import app.di3.UserInfoModule;

import profile.UserInfoView2;

/**
 * Provide factory for UserInfoModule's view: every call asks the module for a new one.
 */
public final class UserInfoModuleSecondaryFactory {
    private UserInfoModuleSecondaryFactory() {
    }

    public static UserInfoView2 provide(UserInfoModule module) {
        return module.provideView();
    }
}
