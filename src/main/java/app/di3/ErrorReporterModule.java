package app.di3;

import logging.ErrorReporter;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one ErrorReporter it was built with.
 */
@Module
public class ErrorReporterModule {
    private final ErrorReporter errorReporter;

    public ErrorReporterModule(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    @Provides
    ErrorReporter provideErrorReporter() {
        return errorReporter;
    }
}
