package modules;

import android.content.Context;

/**
 * Provide factory for ReceiptModule: every call asks the module again.
 */
public final class ReceiptModuleProvideFactory {
    private ReceiptModuleProvideFactory() {
    }

    public static Context provide(ReceiptModule module) {
        return module.provideContext();
    }
}
