/*
 * Declares a menu view contract built on MvpView over CardView, covering top bar binding, back
 * navigation, refreshing, opening activities and showing the menu. Nested types list the menu
 * kinds and a listener for success, error and finish.
 */
package ui;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.CardAuthDialog;

import mvp.BackCallback;
import mvp.MvpView;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface MainMenuView extends MvpView<CardView> {
    void setMenuListener(MainMenuView.MenuListener listener);
    boolean canGoBack();
    void bindTopBar(TopBarView topBar, BackCallback cb);
    void refresh();
    void openActivity(AppCompatActivity activity, Class<?> cls);
    CardAuthDialog.CardAuthListener getMenuState();
    void showMenu();
    boolean isMenuOpen();

    enum MenuType {
        TYPE_WEB,
        TYPE_APP,
        NONE
    }

    interface MenuListener {
        void onSuccess();
        void onError();
        void onFinish();
    }
}
