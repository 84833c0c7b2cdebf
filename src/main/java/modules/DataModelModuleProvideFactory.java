package modules;

import android.content.Context;

/**
 * Provide factory for DataModelModule: every call asks the module again.
 */
public final class DataModelModuleProvideFactory {
    private DataModelModuleProvideFactory() {
    }

    public static Context provide(DataModelModule module) {
        return module.provideContext();
    }
}
