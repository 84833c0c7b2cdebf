/*
 * Builds a TaskInjector that fills a Task from one TaskModule. A Builder from builder() takes the
 * module and build returns the injector. Each inject call sets one dependency from
 * TaskModuleProvideFactory through TaskMembersInjector.
 */
package app.di2;

import dagger.internal.Preconditions;
import modules.TaskModule;
import modules.TaskModuleProvideFactory;
import tasks.Task;
import tasks.TaskMembersInjector;

public final class TaskInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }

    private static final class TaskInjectorImpl implements TaskInjector {
        private final TaskInjectorImpl self;

        private final TaskModule component;

        private TaskInjectorImpl(TaskModule component) {
            this.self = this;
            this.component = component;
        }

        private Task injectTask(Task task) {
            // The provider runs on every inject, and its value is the single member set.
            TaskMembersInjector.injectDependency(task, TaskModuleProvideFactory.provide(component));
            return task;
        }

        @Override
        public void inject(Task task) {
            injectTask(task);
        }
    }

    public static final class Builder {
        private TaskModule component;

        private Builder() {

        }

        public TaskInjector build() {
            // Throws IllegalStateException naming TaskModule unless setComponent was called first.
            Preconditions.checkBuilderRequirement(component, TaskModule.class);
            return new TaskInjectorImpl(component);
        }

        public Builder setComponent(TaskModule component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

}
