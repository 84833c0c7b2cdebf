package app.di3;

import app.crew.CrewTypeManager;

import dagger.internal.Factory;

/**
 * Provide factory for CrewTypeModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleCrew implements Factory<CrewTypeManager> {
    private final CrewTypeModule module;

    private ModuleCrew(CrewTypeModule module) {
        this.module = module;
    }

    @Override
    public CrewTypeManager get() {
        return module.provideCrewTypeManager();
    }

    public static ModuleCrew create(CrewTypeModule module) {
        return new ModuleCrew(module);
    }
}
