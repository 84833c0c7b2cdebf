package app.di2;

import tasks.Task;

/**
 * Fills the injectable members of the given Task.
 */
public interface TaskInjector {

    void inject(Task task);

}
