package app.tariffs;

import android.text.TextUtils;

import analytics.Analytics;

import auth.AuthStorage;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.TaxophoneApplication;

import vtm.VtmGroupProvider;

/**
 * The tariffs screen: the current company's tariffs page, the same address the menu shows the
 * tariffs item for.
 */
public class TariffsPresenter implements TariffsView2 {
    Analytics formState;
    ErrorReporter logger;
    AuthStorage preferences;
    VtmGroupProvider repository;

    private WebTariffsView view;

    public TariffsPresenter() {
        TaxophoneApplication.getInstance().getAppComponent().injectTariffsPresenter(this);
    }

    @Override
    public void attachView(WebTariffsView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void start() {
        refreshTariffs();
    }

    @Override
    public void setOnSelectionListener(SelectionListener listener) {
    }

    @Override
    public Analytics getTariffList() {
        return formState;
    }

    /**
     * Opens the page; a company without one is logged, and the screen stays empty.
     */
    @Override
    public void refreshTariffs() {
        String url = preferences.getTariffsUrl(repository.getCurrentVtm());
        if (TextUtils.isEmpty(url)) {
            logger.logError(TariffsPresenter.class, "refreshTariffs", "the company has no tariffs page");
            return;
        }
        view.openUrl(url, () -> formState.logEvent("on_tariffs_page_opened"));
    }
}
