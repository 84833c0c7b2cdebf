/*
 * Creates AddCardActivityInjector objects bound to one AddCardModule. After builder(),
 * setComponent and build, each inject call takes a view value and an action-view value from the
 * two module factories and stores them on the activity.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.di3.AddCardModule;
import modules.AddCardModulePrimaryFactory;
import modules.AddCardModuleSecondaryFactory;

import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

public final class AddCardActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class AddCardActivityInjectorImpl implements AddCardActivityInjector {
        private final AddCardActivityInjectorImpl self;

        private final AddCardModule component;

        private AddCardActivityInjectorImpl(AddCardModule component) {
            this.self = this;
            this.component = component;
        }

        private AddCardActivity injectActivity(AddCardActivity activity) {
            // The fully qualified ui.AddCardActivityInjector is a different type from the app.di2
            // interface of the same simple name implemented here. setView runs before
            // setActionView.
            ui.AddCardActivityInjector.setView(activity, AddCardModulePrimaryFactory.provide(component));
            ui.AddCardActivityInjector.setActionView(activity, AddCardModuleSecondaryFactory.provide(component));
            return activity;

        }

        @Override
        public void inject(AddCardActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private AddCardModule component;

        private Builder() {
        }

        public Builder setComponent(AddCardModule component) {
            // A null module throws NullPointerException here rather than later at build.
            this.component = Preconditions.checkNotNull(component);
            return this;
        }

        public AddCardActivityInjector build() {
            Preconditions.checkBuilderRequirement(component, AddCardModule.class);
            return new AddCardActivityInjectorImpl(component);
        }
    }

}
