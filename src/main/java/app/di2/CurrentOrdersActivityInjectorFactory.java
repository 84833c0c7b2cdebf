/*
 * Connects a CurrentOrdersActivity to one CurrentOrdersModule. The Builder obtained from builder()
 * must receive the module through setComponent before build. The resulting injector, on each
 * inject, takes a primary and a secondary value from the module factories and stores them via
 * CurrentOrdersActivityMembersInjector.
 */
package app.di2;

import currentorders.CurrentOrdersActivityMembersInjector;
import dagger.internal.Preconditions;
import app.di3.CurrentOrdersModule;
import modules.CurrentOrdersModulePrimaryFactory;
import modules.CurrentOrdersModuleSecondaryFactory;

import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

public final class CurrentOrdersActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class CurrentOrdersActivityInjectorImpl implements CurrentOrdersActivityInjector {
        private final CurrentOrdersActivityInjectorImpl self;

        private final CurrentOrdersModule component;

        private CurrentOrdersActivityInjectorImpl(CurrentOrdersModule component) {
            this.self = this;
            this.component = component;
        }

        private CurrentOrdersActivity injectActivity(CurrentOrdersActivity activity) {
            // Primary is injected before secondary. The same activity instance is returned, but
            // inject discards it.
            CurrentOrdersActivityMembersInjector.injectPrimary(activity, CurrentOrdersModulePrimaryFactory.provide(component));
            CurrentOrdersActivityMembersInjector.injectSecondary(activity, CurrentOrdersModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(CurrentOrdersActivity activity) {
            this.injectActivity(activity);
        }
    }

    public static final class Builder {
        private CurrentOrdersModule component;

        private Builder() {
        }

        /**
         * Although declared before setComponent, it still needs that call first. Otherwise it
         * throws IllegalStateException naming CurrentOrdersModule. Every injector built from one
         * Builder shares its module.
         */
        public CurrentOrdersActivityInjector build() {
            Preconditions.checkBuilderRequirement(component, CurrentOrdersModule.class);
            return new CurrentOrdersActivityInjectorImpl(component);
        }


        public Builder setComponent(CurrentOrdersModule component) {
            // Null throws NullPointerException here, so a stored module is never null.
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
