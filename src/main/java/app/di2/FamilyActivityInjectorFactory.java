/*
 * Builds FamilyActivityInjector objects bound to one FamilyModule. A Builder from builder() takes
 * the module and build returns the injector. Each inject call fetches a presenter value and a view
 * value from the module factories and sets them on the activity.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.di3.FamilyModule;
import modules.FamilyModulePrimaryFactory;
import modules.FamilyModuleSecondaryFactory;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;

public final class FamilyActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class FamilyActivityInjectorImpl implements FamilyActivityInjector {
        private final FamilyActivityInjectorImpl self;

        private final FamilyModule component;

        private FamilyActivityInjectorImpl(FamilyModule component) {
            this.self = this;
            this.component = component;
        }

        private FamilyActivity injectActivity(FamilyActivity activity) {
            // app.family.FamilyActivityInjector differs from the app.di2 interface of the same
            // simple name. The presenter is injected before the view.
            app.family.FamilyActivityInjector.injectPresenter(activity, FamilyModulePrimaryFactory.provide(component));
            app.family.FamilyActivityInjector.injectView(activity, FamilyModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(FamilyActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private FamilyModule component;

        private Builder() {
        }

        public Builder setComponent(FamilyModule component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }

        public FamilyActivityInjector build() {
            // Throws IllegalStateException naming FamilyModule if setComponent was skipped. A null
            // module would already have failed in setComponent.
            Preconditions.checkBuilderRequirement(component, FamilyModule.class);
            return new FamilyActivityInjectorImpl(component);
        }
    }

}
