/*
 * Creates TariffsActivityInjector objects tied to one TariffsModule. A Builder from builder()
 * receives the module and build returns the injector. Each inject call takes a presenter value and
 * a web-controller value from the module factories and injects them.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.di3.TariffsModule;
import modules.TariffsModulePrimaryFactory;
import modules.TariffsModuleSecondaryFactory;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

public final class TariffsActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class TariffsActivityInjectorImpl implements TariffsActivityInjector {
        private final TariffsActivityInjectorImpl self;

        private final TariffsModule component;

        private TariffsActivityInjectorImpl(TariffsModule component) {
            this.self = this;
            this.component = component;
        }

        private TariffsActivity injectActivity(TariffsActivity activity) {
            // app.tariffs.TariffsActivityInjector differs from the app.di2 interface of the same
            // simple name. The presenter is injected before the web controller.
            app.tariffs.TariffsActivityInjector.injectPresenter(activity, TariffsModulePrimaryFactory.provide(component));
            app.tariffs.TariffsActivityInjector.injectWebController(activity, TariffsModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(TariffsActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private TariffsModule component;

        private Builder() {
        }

        public TariffsActivityInjector build() {
            // Throws IllegalStateException naming TariffsModule if setComponent was skipped. A
            // null module would already have failed there.
            Preconditions.checkBuilderRequirement(component, TariffsModule.class);
            return new TariffsActivityInjectorImpl(component);
        }

        public Builder setComponent(TariffsModule component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
