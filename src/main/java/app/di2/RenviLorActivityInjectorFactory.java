/*
 * Each inject call takes a history view and a detail view from the two factories named for a
 * bundles-history module, passing them the stored RenviLorModule. It assigns both through
 * RenviLorActivityBinder. Callers must call setComponent before build.
 */
package app.di2;

import renvilor.RenviLorActivityBinder;
import dagger.internal.Preconditions;
import app.di3.RenviLorModule;
import modules.BundlesHistoryModuleDetailViewFactory;
import modules.BundlesHistoryModuleHistoryViewFactory;
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;

/**
 * Builds a RenviLorActivityInjector around one RenviLorModule. A Builder is only
 * reachable through builder().
 */
public final class RenviLorActivityInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class RenviLorActivityInjectorImpl implements RenviLorActivityInjector {
        private final RenviLorActivityInjectorImpl self;

        private final RenviLorModule component;

        private RenviLorActivityInjectorImpl(RenviLorModule component) {
            this.self = this;
            this.component = component;
        }

        private RenviLorActivity injectActivity(RenviLorActivity activity) {
            // The history view is set before the detail view. Both provide calls use the same
            // module captured at construction.
            RenviLorActivityBinder.setHistoryView(activity, BundlesHistoryModuleHistoryViewFactory.provide(component));
            RenviLorActivityBinder.setDetailView(activity, BundlesHistoryModuleDetailViewFactory.provide(component));
            return activity;
        }

        @Override
        public void inject(RenviLorActivity activity) {
            injectActivity(activity);
        }
    }

    public static final class Builder {
        private RenviLorModule component;

        private Builder() {
        }

        public RenviLorActivityInjector build() {
            // Throws IllegalStateException naming RenviLorModule if setComponent was skipped. A
            // Builder may build repeatedly, and the injectors then share one module.
            Preconditions.checkBuilderRequirement(component, RenviLorModule.class);
            return new RenviLorActivityInjectorImpl(component);
        }

        public Builder setComponent(RenviLorModule component) {
            // Null fails here with NullPointerException, so a stored module is never null. A
            // second call replaces the first.
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }
}
