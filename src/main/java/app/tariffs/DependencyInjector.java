/*
 * Static helpers that each write one collaborator straight into a TariffsPresenter field,
 * overwriting any earlier value. Those fields must be visible from this package.
 */
package app.tariffs;

import logging.ErrorReporter;

import auth.AuthStorage;

import analytics.Analytics;

import vtm.VtmGroupProvider;

public final class DependencyInjector {

    /**
     * The Analytics instance is stored in the presenter's formState field.
     */
    public static void injectFormState(TariffsPresenter target, Analytics formState) {
        target.formState = formState;
    }

    public static void injectLogger(TariffsPresenter target, ErrorReporter logger) {
        target.logger = logger;
    }

    public static void injectPreferences(TariffsPresenter target, AuthStorage preferences) {
        target.preferences = preferences;
    }

    public static void injectRepository(TariffsPresenter target, VtmGroupProvider repository) {
        target.repository = repository;
    }
}
