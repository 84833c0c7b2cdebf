/*
 * Holds only the guide page index: the constructor has the application graph fill the content and
 * analytics fields, attachView routes the view's next button to next(), and start records the
 * showing and draws the current page. detachView keeps the index, so a view attached again resumes
 * on the same page.
 */
package app.guides;

import analytics.Analytics;

import guides.GuidesProvider;

import mvp.MvpView;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.ui.guides.GuidesView;

/**
 * Leads through the guide pages one by one; the button of the last one ends the guides.
 */
public class GuidesPresenter implements MvpView<GuidesView> {

    public interface Callback {
        void onGuidesFinished();
    }

    GuidesProvider contentRepository;
    Analytics analytics;

    private GuidesView view;
    private Callback callback;
    /**
     * Index of the page shown, from 0.
     */
    private int page;

    public GuidesPresenter() {
        TaxophoneApplication.getInstance().getAppComponent().injectGuidesPresenter(this);
    }

    @Override
    public void attachView(GuidesView view) {
        this.view = view;
        view.setOnNextClick(v -> next());
    }

    @Override
    public void detachView() {
        view = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        analytics.trackGuidesShown();
        view.showPage(page);
    }

    private void next() {
        // With three pages, presses go 0 to 1 to 2; on page 2 the check 3 < 3 fails, so the
        // callback fires and the index stays 2. setCallback must come before that press.
        if (page + 1 < view.getPageCount()) {
            view.showPage(++page);
        } else {
            callback.onGuidesFinished();
        }
    }
}
