package modules;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * Hands each injected Task the context the module was built on.
 */
@Module
public class TaskModule {
    private final Context context;

    public TaskModule(Context context) {
        this.context = context;
    }

    @Provides
    Context provideContext() {
        return context;
    }
}
