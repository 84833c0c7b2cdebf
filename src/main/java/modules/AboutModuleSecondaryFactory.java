package modules;

import app.di3.AboutModule;

import ru.zenrenix.taxophone.ui.about.AboutView;

/**
 * Provide factory for AboutModule's view: every call asks the module for a new one.
 */
public final class AboutModuleSecondaryFactory {
    private AboutModuleSecondaryFactory() {
    }

    public static AboutView provide(AboutModule module) {
        return module.provideView();
    }
}
