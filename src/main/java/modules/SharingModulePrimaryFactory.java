package modules;

import app.di3.SharingModule;

import sharing.SharingPresenter;

/**
 * Provide factory for SharingModule's presenter: every call asks the module for a new one.
 */
public final class SharingModulePrimaryFactory {
    private SharingModulePrimaryFactory() {
    }

    public static SharingPresenter provide(SharingModule module) {
        return module.providePresenter();
    }
}
