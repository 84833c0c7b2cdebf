package app.di3;

import app.service.ServiceState;

import dagger.internal.Factory;

/**
 * Provide factory for ServiceStateModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleService implements Factory<ServiceState> {
    private final ServiceStateModule module;

    private ModuleService(ServiceStateModule module) {
        this.module = module;
    }

    @Override
    public ServiceState get() {
        return module.provideServiceState();
    }

    public static ModuleService create(ServiceStateModule module) {
        return new ModuleService(module);
    }
}
