/*
 * Fills a UserInfoActivity from one UserInfoModule. Callers get a Builder from builder(), pass the
 * module to setComponent and call build. Each inject call fetches primary and secondary values
 * from the module factories and passes them to UserInfoActivityMembersInjector in that order.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.di3.UserInfoModule;
import modules.UserInfoModulePrimaryFactory;
import modules.UserInfoModuleSecondaryFactory;
import profile.UserInfoActivityMembersInjector;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

public final class UserInfoActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class UserInfoActivityInjectorImpl implements UserInfoActivityInjector {
        private final UserInfoActivityInjectorImpl self;

        private final UserInfoModule component;

        private UserInfoActivityInjectorImpl(UserInfoModule component) {
            this.self = this;
            this.component = component;
        }

        private UserInfoActivity injectActivity(UserInfoActivity activity) {
            // Primary goes in before secondary. Both values come from the module captured when the
            // injector was built.
            UserInfoActivityMembersInjector.injectPrimary(activity, UserInfoModulePrimaryFactory.provide(component));
            UserInfoActivityMembersInjector.injectSecondary(activity, UserInfoModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(UserInfoActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private UserInfoModule component;

        private Builder() {
        }

        public UserInfoActivityInjector build() {
            // Throws IllegalStateException naming UserInfoModule if setComponent never ran.
            // Injectors from one Builder share its module.
            Preconditions.checkBuilderRequirement(component, UserInfoModule.class);
            return new UserInfoActivityInjectorImpl(component);
        }

        public Builder setComponent(UserInfoModule component) {
            // Null throws NullPointerException here, so build never sees a null module that was
            // explicitly passed.
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
