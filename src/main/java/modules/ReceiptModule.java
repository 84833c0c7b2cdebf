package modules;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * Hands each injected ReceiptModel the context the module was built on.
 */
@Module
public class ReceiptModule {
    private final Context context;

    public ReceiptModule(Context context) {
        this.context = context;
    }

    @Provides
    Context provideContext() {
        return context;
    }
}
