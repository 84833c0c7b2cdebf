package app.di3;

import logging.ErrorReporter;

import dagger.internal.Factory;

/**
 * Provide factory for ErrorReporterModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleNetwork implements Factory<ErrorReporter> {
    private final ErrorReporterModule module;

    private ModuleNetwork(ErrorReporterModule module) {
        this.module = module;
    }

    @Override
    public ErrorReporter get() {
        return module.provideErrorReporter();
    }

    public static ModuleNetwork create(ErrorReporterModule module) {
        return new ModuleNetwork(module);
    }
}
