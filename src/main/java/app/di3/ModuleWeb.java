package app.di3;

import requirements.RequirementsManager;

import dagger.internal.Factory;

/**
 * Provide factory for RequirementsModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleWeb implements Factory<RequirementsManager> {
    private final RequirementsModule module;

    private ModuleWeb(RequirementsModule module) {
        this.module = module;
    }

    @Override
    public RequirementsManager get() {
        return module.provideRequirementsManager();
    }

    public static ModuleWeb create(RequirementsModule module) {
        return new ModuleWeb(module);
    }
}
