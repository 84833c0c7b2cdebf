/*
 * Produces AuthActivityInjector objects tied to one AuthModule. The Builder takes the module, and
 * build checks that it was set. Each inject call pulls a presenter value and a screen value from
 * the module factories and stores them on the activity.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.di3.AuthModule;
import modules.AuthModulePrimaryFactory;
import modules.AuthModuleSecondaryFactory;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public final class AuthActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class AuthActivityInjectorImpl implements AuthActivityInjector {
        private final AuthActivityInjectorImpl self;

        private final AuthModule component;

        private AuthActivityInjectorImpl(AuthModule component) {
            this.self = this;
            this.component = component;
        }

        private AuthActivity injectActivity(AuthActivity activity) {
            // auth2.AuthActivityInjector is a separate type from the app.di2 interface with the
            // same simple name. The presenter is set before the screen.
            auth2.AuthActivityInjector.setPresenter(activity, AuthModulePrimaryFactory.provide(component));
            auth2.AuthActivityInjector.setScreen(activity, AuthModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(AuthActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private AuthModule component;

        private Builder() {
        }

        public Builder setComponent(AuthModule component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }

        public AuthActivityInjector build() {
            // Throws IllegalStateException naming AuthModule when setComponent was never called.
            Preconditions.checkBuilderRequirement(component, AuthModule.class);
            return new AuthActivityInjectorImpl(component);
        }
    }

}
