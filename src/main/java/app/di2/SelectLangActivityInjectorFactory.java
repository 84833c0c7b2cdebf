/*
 * Wires a SelectLangActivity from one SelectLangModule. A caller obtains a Builder with builder(),
 * supplies the module and calls build. The injector then, on each inject, fetches primary and
 * secondary values from the module factories and passes them to SelectLangActivityMembersInjector
 * in that order.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.di3.SelectLangModule;
import modules.SelectLangModulePrimaryFactory;
import modules.SelectLangModuleSecondaryFactory;
import selectlang.SelectLangActivityMembersInjector;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;

public final class SelectLangActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class SelectLangActivityInjectorImpl implements SelectLangActivityInjector {
        private final SelectLangActivityInjectorImpl self;

        private final SelectLangModule component;

        private SelectLangActivityInjectorImpl(SelectLangModule component) {
            this.self = this;
            this.component = component;
        }

        private SelectLangActivity injectActivity(SelectLangActivity activity) {
            // Primary is injected first, then secondary. The method returns the activity it
            // received.
            SelectLangActivityMembersInjector.injectPrimary(activity, SelectLangModulePrimaryFactory.provide(component));
            SelectLangActivityMembersInjector.injectSecondary(activity, SelectLangModuleSecondaryFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(SelectLangActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private SelectLangModule component;

        private Builder() {
        }

        public SelectLangActivityInjector build() {
            // Throws IllegalStateException naming SelectLangModule if setComponent never ran.
            // Every injector from the same Builder shares its module.
            Preconditions.checkBuilderRequirement(component, SelectLangModule.class);
            return new SelectLangActivityInjectorImpl(component);
        }

        public Builder setComponent(SelectLangModule component) {
            // A null argument throws NullPointerException immediately.
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
