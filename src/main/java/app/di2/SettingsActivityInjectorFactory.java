/*
 * Fills a SettingsActivity from one SettingsModule. The Builder from builder() stores the module,
 * and build returns a private injector. Each inject call asks the two module factories for values
 * and writes them through SettingsActivityMembersInjector, primary before secondary.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.di3.SettingsModule;
import modules.SettingsModulePrimaryFactory;
import modules.SettingsModuleSecondaryFactory;
import settings.SettingsActivityMembersInjector;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

public final class SettingsActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class SettingsActivityInjectorImpl implements SettingsActivityInjector {
        private final SettingsActivityInjectorImpl self;

        private final SettingsModule component;

        private SettingsActivityInjectorImpl(SettingsModule component) {
            this.self = this;
            this.component = component;
        }

        private SettingsActivity injectActivity(SettingsActivity activity) {
            // Both providers are called afresh on every inject and given the module fixed when the
            // injector was built.
            SettingsActivityMembersInjector.injectPrimary(activity, SettingsModulePrimaryFactory.provide(component));
            SettingsActivityMembersInjector.injectSecondary(activity, SettingsModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(SettingsActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private SettingsModule component;

        private Builder() {
        }

        public SettingsActivityInjector build() {
            // Throws IllegalStateException naming SettingsModule when no module was set.
            Preconditions.checkBuilderRequirement(component, SettingsModule.class);
            return new SettingsActivityInjectorImpl(component);
        }

        public Builder setComponent(SettingsModule component) {
            // Rejects null with NullPointerException. Calling it again swaps in the new module.
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
