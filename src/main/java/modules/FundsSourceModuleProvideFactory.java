package modules;

import android.content.Context;

/**
 * Provide factory for FundsSourceModule: every call asks the module again.
 */
public final class FundsSourceModuleProvideFactory {
    private FundsSourceModuleProvideFactory() {
    }

    public static Context provide(FundsSourceModule module) {
        return module.provideContext();
    }
}
