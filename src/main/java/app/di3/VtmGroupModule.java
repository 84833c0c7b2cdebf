package app.di3;

import vtm.VtmGroupProvider;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one VtmGroupProvider it was built with.
 */
@Module
public class VtmGroupModule {
    private final VtmGroupProvider vtmGroupProvider;

    public VtmGroupModule(VtmGroupProvider vtmGroupProvider) {
        this.vtmGroupProvider = vtmGroupProvider;
    }

    @Provides
    VtmGroupProvider provideVtmGroupProvider() {
        return vtmGroupProvider;
    }
}
