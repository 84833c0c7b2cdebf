package modules;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * Hands each injected DataModel the context the module was built on.
 */
@Module
public class DataModelModule {
    private final Context context;

    public DataModelModule(Context context) {
        this.context = context;
    }

    @Provides
    Context provideContext() {
        return context;
    }
}
