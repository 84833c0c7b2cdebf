/*
 * View contract for the bundles screen, typed with the detail view contract: it stores the current
 * screen and back handler, shows loading or empty states, and exposes preferences and analytics
 * objects.
 */
package renvilor;

import mvp.MvpView;
import preferences.AppPreferences;
import analytics.Analytics;

public interface RenviLorView extends MvpView<RenviLorDetailViewContract> {
    void setScreen(RenviLorScreen screen);
    RenviLorScreen getScreen();
    void setBackHandler(Callback callback);
    boolean isBackEnabled();

    AppPreferences getBundlesFilter();
    void hideLoading();
    void showLoading();
    void showEmptyState();
    Analytics getBundlesStore();

    interface Callback {
        void call();
    }
}
