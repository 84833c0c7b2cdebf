package modules;

import app.di3.RenviLorModule;

import renvilor.RenviLorDetailViewContract;

/**
 * Provide factory for RenviLorModule's content view: every call asks the module for a new one.
 */
public final class BundlesHistoryModuleDetailViewFactory {
    private BundlesHistoryModuleDetailViewFactory() {
    }

    public static RenviLorDetailViewContract provide(RenviLorModule module) {
        return module.provideDetailView();
    }
}
