/*
 * Fills a BalanceDetailActivity from one BalanceDetailModule. The public surface is builder(),
 * whose Builder takes the module and returns a private injector from build. On each inject the
 * injector asks the two module factories for values and hands them to
 * BalanceDetailActivityMembersInjector, primary first.
 */
package app.di2;

import balancedetail.BalanceDetailActivityMembersInjector;
import dagger.internal.Preconditions;
import app.di3.BalanceDetailModule;
import modules.BalanceDetailModulePrimaryFactory;
import modules.BalanceDetailModuleSecondaryFactory;

import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

public final class BalanceDetailActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class BalanceDetailActivityInjectorImpl implements BalanceDetailActivityInjector {
        private final BalanceDetailActivityInjectorImpl self;

        private final BalanceDetailModule component;

        private BalanceDetailActivityInjectorImpl(BalanceDetailModule component) {
            this.self = this;
            this.component = component;
        }

        private BalanceDetailActivity injectActivity(BalanceDetailActivity activity) {
            // Both provide calls receive the module fixed at construction. Injecting several
            // activities with this one object makes them all draw from that single module.
            BalanceDetailActivityMembersInjector.injectPrimary(activity, BalanceDetailModulePrimaryFactory.provide(component));
            BalanceDetailActivityMembersInjector.injectSecondary(activity, BalanceDetailModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(BalanceDetailActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private BalanceDetailModule component;

        private Builder() {
        }

        public Builder setComponent(BalanceDetailModule component) {
            // Null is rejected here with NullPointerException. A second call overwrites the first
            // module.
            this.component = Preconditions.checkNotNull(component);
            return this;
        }

        public BalanceDetailActivityInjector build() {
            // Fails with IllegalStateException naming BalanceDetailModule if no module was set.
            // Repeated calls return separate injectors over the same module.
            Preconditions.checkBuilderRequirement(component, BalanceDetailModule.class);
            return new BalanceDetailActivityInjectorImpl(component);
        }
    }

}
