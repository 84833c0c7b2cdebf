/*
 * Builds a FundsSourceInjector that fills a FundsSourceItem from one FundsSourceModule. The
 * Builder from builder() collects the module, and build returns the injector. Each inject call
 * sets one dependency from FundsSourceModuleProvideFactory through
 * FundsSourceModelMembersInjector.
 */
package app.di2;

import dagger.internal.Preconditions;
import funds.FundsSourceItem;
import fundssource.FundsSourceModelMembersInjector;
import modules.FundsSourceModule;
import modules.FundsSourceModuleProvideFactory;

public final class ScreenInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class ScreenInjectorImpl implements FundsSourceInjector {
        private final ScreenInjectorImpl self;

        private final FundsSourceModule component;

        private ScreenInjectorImpl(FundsSourceModule component) {
            this.self = this;
            this.component = component;
        }

        private FundsSourceItem injectModel(FundsSourceItem model) {
            // One value per call, fetched again from the module each time inject runs.
            FundsSourceModelMembersInjector.injectDependency(model, FundsSourceModuleProvideFactory.provide(component));
            return model;
        }

        @Override
        public void inject(FundsSourceItem model) {
            injectModel(model);
        }
    }

    public static final class Builder {
        private FundsSourceModule component;

        private Builder() {
        }

        public FundsSourceInjector build() {
            // Throws IllegalStateException naming FundsSourceModule unless setComponent was called
            // first.
            Preconditions.checkBuilderRequirement(component, FundsSourceModule.class);
            return new ScreenInjectorImpl(component);
        }

        public Builder setComponent(FundsSourceModule component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }
}
