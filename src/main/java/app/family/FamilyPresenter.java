/*
 * Presenter contract for the family screen, bound to a FamilyView2 through MvpView. ResultListener
 * is a callback with no arguments that is passed in through setDisplayMode.
 */
package app.family;

import mvp.MvpView;

import analytics.Analytics;

public interface FamilyPresenter extends MvpView<FamilyView2> {

    boolean isSelectionMode();

    void setDisplayMode(ResultListener resultListener);

    Analytics getFamilyModel();

    void refresh();

    void onViewReady();

    void onBackPressed();

    public  interface ResultListener {
        void onResult();
    }
}
