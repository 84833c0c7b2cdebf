package app.di3;

import session.AppSession;

import dagger.internal.Factory;

/**
 * Provide factory for AppSessionModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleAppSession implements Factory<AppSession> {
    private final AppSessionModule module;

    private ModuleAppSession(AppSessionModule module) {
        this.module = module;
    }

    @Override
    public AppSession get() {
        return module.provideAppSession();
    }

    public static ModuleAppSession create(AppSessionModule module) {
        return new ModuleAppSession(module);
    }
}
