package app.di3;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

import dagger.internal.Factory;

/**
 * Provide factory for AllaLinApiModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleAllaLin implements Factory<AllaLinApiService> {
    private final AllaLinApiModule module;

    private ModuleAllaLin(AllaLinApiModule module) {
        this.module = module;
    }

    @Override
    public AllaLinApiService get() {
        return module.provideAllaLinApiService();
    }

    public static ModuleAllaLin create(AllaLinApiModule module) {
        return new ModuleAllaLin(module);
    }
}
