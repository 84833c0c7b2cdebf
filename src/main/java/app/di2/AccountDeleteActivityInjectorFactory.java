/*
 * Wires an AccountDeleteActivity from a single AccountDeleteModule. Builder collects the module,
 * and build wraps it in a private injector. Each inject call then reads two values from the module
 * factories and writes them into the activity through AccountDeleteActivityMembersInjector.
 */
package app.di2;

import account.delete.AccountDeleteActivityMembersInjector;
import dagger.internal.Preconditions;
import app.di3.AccountDeleteModule;
import modules.AccountDeleteModulePrimaryFactory;
import modules.AccountDeleteModuleSecondaryFactory;

import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

public final class AccountDeleteActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class AccountDeleteActivityInjectorImpl implements AccountDeleteActivityInjector {
        private final AccountDeleteActivityInjectorImpl self;

        private final AccountDeleteModule component;

        private AccountDeleteActivityInjectorImpl(AccountDeleteModule component) {
            this.self = this;
            this.component = component;
        }

        private AccountDeleteActivity injectActivity(AccountDeleteActivity activity) {
            // The primary value is injected first and the secondary second. Each provide call
            // receives the module captured at build time, so every activity injected by this
            // object draws from the same module.
            AccountDeleteActivityMembersInjector.injectPrimary(activity, AccountDeleteModulePrimaryFactory.provide(component));
            AccountDeleteActivityMembersInjector.injectSecondary(activity, AccountDeleteModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(AccountDeleteActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private AccountDeleteModule component;

        private Builder() {
        }

        public Builder setComponent(AccountDeleteModule component) {
            // Rejects null at once with NullPointerException. Calling this again replaces the
            // module stored earlier.
            this.component = Preconditions.checkNotNull(component);
            return this;
        }

        public AccountDeleteActivityInjector build() {
            // Throws IllegalStateException naming AccountDeleteModule if setComponent was never
            // called. Calling build twice yields two injectors that share one module.
            Preconditions.checkBuilderRequirement(component, AccountDeleteModule.class);
            return new AccountDeleteActivityInjectorImpl(component);
        }
    }

}
