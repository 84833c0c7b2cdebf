package modules;

import app.di3.SharingModule;

import sharing.SharingView2;

/**
 * Provide factory for SharingModule's view: every call asks the module for a new one.
 */
public final class SharingModuleSecondaryFactory {
    private SharingModuleSecondaryFactory() {
    }

    public static SharingView2 provide(SharingModule module) {
        return module.provideView();
    }
}
