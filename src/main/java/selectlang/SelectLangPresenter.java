/*
 * Loads the selectable languages on an IO thread and shows them on the main thread. Picking one
 * for which isAddressValid is false keeps it as pending and asks the host to confirm. Confirming
 * saves it, then fetches its info, then tells the host; cancelling drops it. attachView must come
 * before setupTopBar, and setCallback before any pick.
 */
package selectlang;

import java.util.List;

import analytics.Analytics;

import app.address.AddressRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import language.AddressItem;

import logging.ErrorReporter;

import androidx.appcompat.app.AppCompatActivity;

import mvp.BackCallback;
import mvp.MvpView;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Lists the languages the app can be shown in. Picking another one than the current asks the
 * screen to confirm; on confirmation the language is stored, sent to the server, and the screen
 * reloads in it.
 */
public class SelectLangPresenter implements MvpView<SelectLangViewContract> {

    public interface Callback {
        void showConfirmDialog();

        void onLanguageChanged();
    }

    private final CompositeDisposable disposables = new CompositeDisposable();

    public AddressRepository addressRepository = AddressRepository.getInstance();
    public ErrorReporter errorReporter = ErrorReporter.getInstance();
    public Analytics analytics;

    private SelectLangViewContract view;
    private Callback callback;
    private List<AddressItem> languages;
    /**
     * Holds the pick between showConfirmDialog and confirmLanguageChange or cancelLanguageChange;
     * each of them resets it to null.
     */
    private AddressItem pending;

    @Override
    public void attachView(SelectLangViewContract view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // clear disposes running loads but still lets start add new ones after a later attach.
        disposables.clear();
        view = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setupTopBar(TopBarView topBar, BackCallback backCallback) {
        view.initTopBar(topBar, backCallback);
    }

    @Override
    public void start() {
        disposables.add(addressRepository.loadAvailableAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoaded, errorReporter::reportError));
    }

    private void onLoaded(List<AddressItem> loaded) {
        // Kept even without a view, because onSelected looks picks up by position in this list.
        languages = loaded;
        if (view != null) {
            view.showLanguages(loaded, this::onSelected);
        }
    }

    private Unit onSelected(Integer position) {
        // The position indexes the list last shown; e.g. position 2 picks the third loaded item.
        AddressItem language = languages.get(position);
        if (!addressRepository.isAddressValid(language)) {
            pending = language;
            callback.showConfirmDialog();
        }
        // The view's listener is a Kotlin Function1, so it has to return Unit.
        return Unit.INSTANCE;
    }

    public void confirmLanguageChange() {
        AddressItem language = pending;
        pending = null;
        // andThen starts the fetch only after the save completes; if either fails, the error is
        // reported and onLanguageChanged is not called.
        disposables.add(addressRepository.saveAddressAsync(language)
                .andThen(addressRepository.fetchAddressInfo(language))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onLanguageChanged, errorReporter::reportError));
    }

    public void cancelLanguageChange() {
        pending = null;
    }

    public void openScreen(AppCompatActivity host, Class<?> descriptor) {
        // The event name ends in the class's simple name, e.g. a class named SettingsActivity
        // gives "on_screen_SettingsActivity".
        Analytics.getInstance().logEvent("on_screen_" + descriptor.getSimpleName());
    }
}
