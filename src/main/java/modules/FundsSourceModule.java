package modules;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * Hands each injected FundsSourceItem the context the module was built on.
 */
@Module
public class FundsSourceModule {
    private final Context context;

    public FundsSourceModule(Context context) {
        this.context = context;
    }

    @Provides
    Context provideContext() {
        return context;
    }
}
