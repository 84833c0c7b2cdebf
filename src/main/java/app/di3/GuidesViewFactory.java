package app.di3;

import ru.zenrenix.taxophone.ui.guides.GuidesView;

/**
 * Provide factory for GuidesModule's view: every call asks the module for a new one.
 */
public final class GuidesViewFactory {
    private GuidesViewFactory() {
    }

    public static GuidesView create(GuidesModule module) {
        return module.provideView();
    }
}
