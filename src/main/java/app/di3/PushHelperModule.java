package app.di3;

import push.PushHelper;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one PushHelper it was built with.
 */
@Module
public class PushHelperModule {
    private final PushHelper pushHelper;

    public PushHelperModule(PushHelper pushHelper) {
        this.pushHelper = pushHelper;
    }

    @Provides
    PushHelper providePushHelper() {
        return pushHelper;
    }
}
