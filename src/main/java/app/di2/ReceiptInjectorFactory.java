/*
 * Builds the ModelInjector that fills a ReceiptModel from one ReceiptModule. A Builder from
 * builder() takes the module via setComponent, and build returns the injector. Each inject call
 * sets one dependency from ReceiptModuleProvideFactory through ReceiptModelMembersInjector.
 */
package app.di2;

import dagger.internal.Preconditions;
import modules.ReceiptModule;
import modules.ReceiptModuleProvideFactory;
import receipts.ReceiptModel;
import receipts.ReceiptModelMembersInjector;

public final class ReceiptInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class ReceiptInjectorImpl implements ModelInjector {
        private final ReceiptInjectorImpl self;

        private final ReceiptModule component;

        private ReceiptInjectorImpl(ReceiptModule component) {
            this.self = this;
            this.component = component;
        }

        private ReceiptModel injectReceipt(ReceiptModel receipt) {
            // The provider is invoked on every call, and the single value goes to
            // injectDependency.
            ReceiptModelMembersInjector.injectDependency(receipt, ReceiptModuleProvideFactory.provide(component));
            return receipt;
        }

        @Override
        public void inject(ReceiptModel receipt) {
            injectReceipt(receipt);
        }
    }

    public static final class Builder {
        private ReceiptModule component;

        private Builder() {
        }

        public ModelInjector build() {
            // Throws IllegalStateException naming ReceiptModule when setComponent was never
            // called.
            Preconditions.checkBuilderRequirement(component, ReceiptModule.class);
            return new ReceiptInjectorImpl(component);
        }

        public Builder setComponent(ReceiptModule component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
