package settings;

import mvp.MvpView;

import ru.zenrenix.taxophone.ui.settings.SettingsView;

import vtm.VtmGroupProvider;
import vtm.VtmManager;

/**
 * The settings: the app's language, and dropping everything saved, which the screen confirms first
 * and which starts the app afresh.
 */
public class SettingsPresenter implements MvpView<SettingsView> {

    public interface Callback {
        void openLanguageSelection();

        void confirmDrop();

        void restartApp();
    }

    private SettingsView view;
    private Callback callback;

    @Override
    public void attachView(SettingsView view) {
        this.view = view;
        view.setOnLanguageClick(v -> callback.openLanguageSelection());
        view.setOnDropClick(v -> callback.confirmDrop());
    }

    @Override
    public void detachView() {
        view = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void dropSettings() {
        VtmManager.getInstance().clearData(VtmGroupProvider.getInstance().getVtmKey());
        callback.restartApp();
    }
}
