/*
 * Creates PrivacyPolicyActivityInjector objects tied to one PrivacyPolicyModule. The Builder from
 * builder() stores the module and build wraps it. Each inject call then takes a presenter value
 * and a view value from the two module factories and assigns them through PrivacyPolicyBinder.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.di3.PrivacyPolicyModule;
import modules.PrivacyPolicyModulePrimaryFactory;
import modules.PrivacyPolicyModuleSecondaryFactory;
import privacypolicy.PrivacyPolicyBinder;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

public final class PrivacyPolicyActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class PrivacyPolicyActivityInjectorImpl implements PrivacyPolicyActivityInjector {
        private final PrivacyPolicyActivityInjectorImpl self;

        private final PrivacyPolicyModule component;

        private PrivacyPolicyActivityInjectorImpl(PrivacyPolicyModule component) {
            this.self = this;
            this.component = component;
        }

        private PrivacyPolicyActivity injectActivity(PrivacyPolicyActivity activity) {
            // setPresenter runs before setView, and both draw on the module captured at
            // construction.
            PrivacyPolicyBinder.setPresenter(activity, PrivacyPolicyModulePrimaryFactory.provide(component));
            PrivacyPolicyBinder.setView(activity, PrivacyPolicyModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(PrivacyPolicyActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private PrivacyPolicyModule component;

        private Builder() {
        }

        public PrivacyPolicyActivityInjector build() {
            // Throws IllegalStateException naming PrivacyPolicyModule if no module was supplied.
            // Building twice from one Builder gives two injectors sharing that module.
            Preconditions.checkBuilderRequirement(component, PrivacyPolicyModule.class);
            return new PrivacyPolicyActivityInjectorImpl(component);
        }

        public Builder setComponent(PrivacyPolicyModule component) {
            // Rejects null with NullPointerException, so the requirement check in build only
            // catches a missing call.
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
