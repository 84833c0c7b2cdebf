package tasks;

import android.content.Context;

/**
 * A task TaskInjectorFactory's injector fills; its one injected member is the context its module was built on.
 */
public class Task {
    // Set by the dependency injector
    Context context;
}
