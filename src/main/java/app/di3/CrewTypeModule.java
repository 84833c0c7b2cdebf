package app.di3;

import app.crew.CrewTypeManager;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one CrewTypeManager it was built with.
 */
@Module
public class CrewTypeModule {
    private final CrewTypeManager crewTypeManager;

    public CrewTypeModule(CrewTypeManager crewTypeManager) {
        this.crewTypeManager = crewTypeManager;
    }

    @Provides
    CrewTypeManager provideCrewTypeManager() {
        return crewTypeManager;
    }
}
