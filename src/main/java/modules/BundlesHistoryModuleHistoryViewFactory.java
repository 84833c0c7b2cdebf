package modules;

import app.di3.RenviLorModule;

import renvilor.RenviLorView;

/**
 * Provide factory for RenviLorModule's presenter: every call asks the module for a new one.
 */
public final class BundlesHistoryModuleHistoryViewFactory {
    private BundlesHistoryModuleHistoryViewFactory() {
    }

    public static RenviLorView provide(RenviLorModule module) {
        return module.provideHistoryView();
    }
}
