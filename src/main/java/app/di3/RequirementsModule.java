package app.di3;

import requirements.RequirementsManager;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one RequirementsManager it was built with.
 */
@Module
public class RequirementsModule {
    private final RequirementsManager requirementsManager;

    public RequirementsModule(RequirementsManager requirementsManager) {
        this.requirementsManager = requirementsManager;
    }

    @Provides
    RequirementsManager provideRequirementsManager() {
        return requirementsManager;
    }
}
