/*
 * Shows the About screen. The constructor asks the application component to fill the six provider
 * fields. attachView and detachView hold or drop the view. start logs an opening event and hands
 * the view the company name, the phone stored for the current company and the guides flag.
 */
package app.about;

import analytics.Analytics;

import auth.AuthStorage;

import guides.GuidesProvider;

import logging.ErrorReporter;

import mvp.MvpView;

import network.DataProvider;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.ui.about.AboutView;

import vtm.VtmGroupProvider;

/**
 * About the app: the taxi company it works for with its phone, and the guides when
 * the company has them.
 */
public class AboutPresenter implements MvpView<AboutView> {
    VtmGroupProvider vtmGroupProvider;
    AuthStorage authStorage;
    GuidesProvider contentRepository;
    ErrorReporter errorReporter;
    Analytics analytics;
    DataProvider dataProvider;

    private AboutView view;

    public AboutPresenter() {
        // Injection runs inside the constructor, so start can read the providers as soon as the
        // object exists.
        TaxophoneApplication.getInstance().getAppComponent().injectAboutPresenter(this);
    }

    @Override
    public void attachView(AboutView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void start() {
        analytics.logEvent("on_about_opened");
        // The view is used with no null check, so start must come after attachView and before
        // detachView.
        view.showInfo(vtmGroupProvider.getVtmName(),
                authStorage.getPhone(vtmGroupProvider.getCurrentVtm()), contentRepository.isGuidesEnabled());
    }
}
