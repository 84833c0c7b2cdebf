package app.di3;

import network.DataProvider;

import dagger.internal.Factory;

/**
 * Provide factory for DataModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleData implements Factory<DataProvider> {
    private final DataModule module;

    private ModuleData(DataModule module) {
        this.module = module;
    }

    @Override
    public DataProvider get() {
        return module.provideDataProvider();
    }

    public static ModuleData create(DataModule module) {
        return new ModuleData(module);
    }
}
