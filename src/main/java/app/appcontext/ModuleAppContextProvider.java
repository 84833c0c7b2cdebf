package app.appcontext;

import android.content.Context;

import dagger.internal.Factory;

/**
 * Provide factory for ModuleAppContext: each get() asks the module again; the component caches the result.
 */
public final class ModuleAppContextProvider implements Factory<Context> {
    private final ModuleAppContext module;

    private ModuleAppContextProvider(ModuleAppContext module) {
        this.module = module;
    }

    @Override
    public Context get() {
        return module.provideContext();
    }

    public static ModuleAppContextProvider create(ModuleAppContext module) {
        return new ModuleAppContextProvider(module);
    }
}
