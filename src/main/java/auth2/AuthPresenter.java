/*
 * Contract for the auth presenter, typed by mvp.MvpView over AuthScreen. It covers visibility and
 * loading state, photo capture and display, top bar setup, dialogs, errors and back handling, and
 * reports results to the listener given to setCallback.
 */
package auth2;

import android.graphics.Bitmap;
import android.net.Uri;

import analytics.Analytics;

import mvp.BackCallback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthPresenter extends mvp.MvpView<AuthScreen> {
    void setCallback(Callback callback);

    void setVisible(boolean visible);

    void setLoading(boolean loading);

    void onStart();

    void onStop();

    void showPhoto(Uri uri);

    boolean isPhotoAvailable();

    boolean isReady();

    boolean isLoading();

    void showKeyboard();

    void pickImage();

    void clearPhoto();

    void onPhotoCaptured(Uri uri);

    Uri getPhotoUri();

    void showBitmap(Bitmap bitmap);

    void setupTopBar(TopBarView topView, BackCallback backCallback);

    void showDialog(androidx.appcompat.app.c_2 dialog);

    Analytics getAuthRouter();
    void onBackPressed3();

    void dismiss();

    void hideDialog();

    void showError(String message);

    /**
     * Listener given to setCallback; it gets either an int result code through onItemSelected or a
     * bare onCancel signal.
     */
    interface Callback {
        void onItemSelected(int resultCode);
        void onCancel();
    }
}
