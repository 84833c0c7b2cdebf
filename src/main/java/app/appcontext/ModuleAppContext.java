package app.appcontext;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one Context it was built with.
 */
@Module
public class ModuleAppContext {
    private final Context context;

    public ModuleAppContext(Context context) {
        this.context = context;
    }

    @Provides
    Context provideContext() {
        return context;
    }
}
