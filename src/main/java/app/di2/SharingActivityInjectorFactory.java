/*
 * Builds SharingActivityInjector objects bound to one SharingModule. After builder(), setComponent
 * and build, each inject call fetches a presenter value and a view value from the module factories
 * and assigns them through SharingActivityBinder.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.di3.SharingModule;
import modules.SharingModulePrimaryFactory;
import modules.SharingModuleSecondaryFactory;
import sharing.SharingActivityBinder;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public final class SharingActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class SharingActivityInjectorImpl implements SharingActivityInjector {
        private final SharingActivityInjectorImpl self;

        private final SharingModule component;

        private SharingActivityInjectorImpl(SharingModule component) {
            this.self = this;
            this.component = component;
        }

        private SharingActivity injectActivity(SharingActivity activity) {
            // setPresenter runs before setView, and both use the module captured at construction.
            SharingActivityBinder.setPresenter(activity, SharingModulePrimaryFactory.provide(component));
            SharingActivityBinder.setView(activity, SharingModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(SharingActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private SharingModule component;

        private Builder() {
        }

        public SharingActivityInjector build() {
            // Throws IllegalStateException naming SharingModule unless setComponent was called.
            // Repeated builds share one module.
            Preconditions.checkBuilderRequirement(component, SharingModule.class);
            return new SharingActivityInjectorImpl(component);
        }

        public Builder setComponent(SharingModule component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
