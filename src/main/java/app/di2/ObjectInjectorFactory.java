/*
 * Builds an ObjectInjector that gives an AllaLinApiProvider its HTTP client builder from one
 * ObjectModule. After builder(), setComponent and build, each inject call reads a value from
 * ObjectModuleProvideFactory and sets it through AllaLinApiInjector.
 */
package app.di2;

import dagger.internal.Preconditions;
import modules.ObjectModule;
import modules.ObjectModuleProvideFactory;
import allalin.AllaLinApiProvider;
import allalin.AllaLinApiInjector;

public final class ObjectInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class ObjectInjectorImpl implements ObjectInjector {
        private final ObjectInjectorImpl self;

        private final ObjectModule component;

        private ObjectInjectorImpl(ObjectModule component) {
            this.self = this;
            this.component = component;
        }

        private AllaLinApiProvider injectObject(AllaLinApiProvider object) {
            // The only member set. It is fetched from the module on every inject, so repeated
            // calls may hand over different builders if the module supplies new ones.
            AllaLinApiInjector.setHttpClientBuilder(object, ObjectModuleProvideFactory.provide(component));
            return object;
        }

        @Override
        public void inject(AllaLinApiProvider object) {
            injectObject(object);
        }
    }

    public static final class Builder {
        private ObjectModule component;

        private Builder() {
        }

        public ObjectInjector build() {
            // Throws IllegalStateException naming ObjectModule unless setComponent was called.
            Preconditions.checkBuilderRequirement(component, ObjectModule.class);
            return new ObjectInjectorImpl(component);
        }

        public Builder setComponent(ObjectModule component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
