package app.di3;

import clientinfo.ClientInfoProvider;

import dagger.internal.Factory;

/**
 * Provide factory for ClientInfoModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleUi implements Factory<ClientInfoProvider> {
    private final ClientInfoModule module;

    private ModuleUi(ClientInfoModule module) {
        this.module = module;
    }

    @Override
    public ClientInfoProvider get() {
        return module.provideClientInfoProvider();
    }

    public static ModuleUi create(ClientInfoModule module) {
        return new ModuleUi(module);
    }
}
