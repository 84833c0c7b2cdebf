package app.di3;

import vtm.VtmGroupProvider;

import dagger.internal.Factory;

/**
 * Provide factory for VtmGroupModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleDatabase implements Factory<VtmGroupProvider> {
    private final VtmGroupModule module;

    private ModuleDatabase(VtmGroupModule module) {
        this.module = module;
    }

    @Override
    public VtmGroupProvider get() {
        return module.provideVtmGroupProvider();
    }

    public static ModuleDatabase create(VtmGroupModule module) {
        return new ModuleDatabase(module);
    }
}
