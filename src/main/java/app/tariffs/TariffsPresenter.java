package app.tariffs;

import android.content.Context;
import android.text.TextUtils;

import analytics.Analytics;

import auth.AuthStorage;

import logging.ErrorReporter;

import mvp.BackCallback;
import mvp.MvpView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPageView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import vtm.VtmGroupProvider;

/**
 * The tariffs screen: the current company's tariffs page, the same address the menu shows the
 * tariffs item for.
 */
public class TariffsPresenter implements MvpView<TariffsPageView> {
    private final Context context;

    Analytics formState = Analytics.getInstance();
    ErrorReporter logger = ErrorReporter.getInstance();
    AuthStorage preferences = AuthStorage.getInstance();
    VtmGroupProvider repository = VtmGroupProvider.getInstance();

    private TariffsPageView view;

    public TariffsPresenter(Context context) {
        this.context = context;
    }

    @Override
    public void attachView(TariffsPageView view) {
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

    public void setTopBar(TopBarView topBar, BackCallback backCallback) {
        view.bindTopBar(topBar, backCallback, context.getString(R.string.tariffs_title));
    }

    /**
     * Opens the page; a company without one is logged, and the screen stays empty.
     */
    public void refreshTariffs() {
        String url = preferences.getTariffsUrl(repository.getCurrentVtm());
        if (TextUtils.isEmpty(url)) {
            logger.logError(TariffsPresenter.class, "refreshTariffs", "the company has no tariffs page");
            return;
        }
        formState.logEvent("on_tariffs_page_opened");
        view.openUrl(url);
    }
}
