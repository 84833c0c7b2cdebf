/*
 * Builds AboutActivityInjector objects that fill an AboutActivity from one AboutModule. A caller
 * gets a Builder from builder(), hands it the module through setComponent and then calls build.
 * Each later inject call asks the two module factories for values and passes them to
 * AboutActivityMembersInjector.
 */
package app.di2;

import about.AboutActivityMembersInjector;
import dagger.internal.Preconditions;
import app.di3.AboutModule;
import modules.AboutModulePrimaryFactory;
import modules.AboutModuleSecondaryFactory;

import ru.zenrenix.taxophone.ui.about.AboutActivity;

public final class AboutActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class AboutActivityInjectorImpl implements AboutActivityInjector {
        private final AboutActivityInjectorImpl self;

        private final AboutModule component;

        private AboutActivityInjectorImpl(AboutModule component) {
            this.self = this;
            this.component = component;
        }

        /**
         * Sets the primary member before the secondary one. It returns the same activity instance
         * it was given. The providers run again on every call, so whether values are shared across
         * calls depends on the module.
         */
        private AboutActivity injectActivity(AboutActivity activity) {
            AboutActivityMembersInjector.injectPrimary(activity, AboutModulePrimaryFactory.provide(component));
            AboutActivityMembersInjector.injectSecondary(activity, AboutModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(AboutActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private AboutModule component;

        private Builder() {
        }

        public Builder setComponent(AboutModule component) {
            // A null module fails here with NullPointerException, so the check in build only trips
            // when setComponent was never called.
            this.component = Preconditions.checkNotNull(component);
            return this;
        }

        public AboutActivityInjector build() {
            Preconditions.checkBuilderRequirement(component, AboutModule.class);
            return new AboutActivityInjectorImpl(component);
        }
    }

}
