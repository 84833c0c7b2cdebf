/*
 * Builds a ModelInjectorInterface that fills a DataModel from one DataModelModule. Unlike
 * ModelInjector, which takes a ReceiptModel, the injector here accepts DataModel. Each inject call
 * sets a single dependency obtained from DataModelModuleProvideFactory.
 */
package app.di2;

import dagger.internal.Preconditions;
import models.DataModel;
import models.DataModelMembersInjector;
import modules.DataModelModule;
import modules.DataModelModuleProvideFactory;

public final class ModelInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class ModelInjectorImpl implements ModelInjectorInterface {
        private final ModelInjectorImpl self;

        private final DataModelModule component;

        private ModelInjectorImpl(DataModelModule component) {
            this.self = this;
            this.component = component;
        }

        private DataModel injectModel(DataModel model) {
            // One dependency is injected per call, and the provider is asked again every time
            // inject runs.
            DataModelMembersInjector.injectDependency(model, DataModelModuleProvideFactory.provide(component));
            return model;
        }

        @Override
        public void inject(DataModel model) {
            injectModel(model);
        }
    }

    public static final class Builder {
        private DataModelModule component;

        private Builder() {
        }

        public ModelInjectorInterface build() {
            // Throws IllegalStateException naming DataModelModule unless setComponent ran first.
            Preconditions.checkBuilderRequirement(component, DataModelModule.class);
            return new ModelInjectorImpl(component);
        }

        public Builder setComponent(DataModelModule component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
