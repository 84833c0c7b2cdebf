package modules;

import app.about.AboutPresenter;
import app.di3.AboutModule;

/**
 * Provide factory for AboutModule's presenter: every call asks the module for a new one.
 */
public final class AboutModulePrimaryFactory {
    private AboutModulePrimaryFactory() {
    }

    public static AboutPresenter provide(AboutModule module) {
        return module.providePresenter();
    }
}
