package app.di3;

import guides.GuidesProvider;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one GuidesProvider it was built with.
 */
@Module
public class ContentRepositoryModule {
    private final GuidesProvider guidesProvider;

    public ContentRepositoryModule(GuidesProvider guidesProvider) {
        this.guidesProvider = guidesProvider;
    }

    @Provides
    GuidesProvider provideGuidesProvider() {
        return guidesProvider;
    }
}
