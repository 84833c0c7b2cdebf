/*
 * Base activity that asks for runtime permissions through a u7.b_2 instance created in onCreate
 * and reports refusals as snackbars in rootLayout. Each request method passes a set of permission
 * names to that manager and attaches a handler. The handler routes each result by permission name
 * to a show...PermissionMessage method, and the request method returns what P() yields.
 * showSnackbar is the one place that builds snackbars, and it keeps at most one on screen through
 * the shared snackbar field. rootLayout is not assigned in this class; while it is null, every
 * message aimed at it is skipped.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import p8.j_2;

import ru.zenrenix.taxophone.R;

/**
 * Базовое Activity с возможностью запросить разрешения.
 */
public class PermissionActivity extends MenuActivity {
    private u7.b_2 permissionManager;
    protected Snackbar snackbar;
    /**
     * Target view for permission and text messages; while it is null, those calls do nothing.
     */
    protected ConstraintLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created only here, so the request methods must not run before onCreate.
        permissionManager = new u7.b_2(this);
    }

    /**
     * Проверяет следующие права:
     * android.permission.ACCESS_FINE_LOCATION;
     * android.permission.ACCESS_COARSE_LOCATION.
     *
     * @return список проверяемых разрешений и значения для них, указывающие на наличие разрешений.
     */
    protected j_2<u7.a_2> requestLocationPermission() {
        // Passes both location permissions to p, attaches handleLocationPermission through w, and
        // returns what P() gives.
        return permissionManager
                .p(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .w(this::handleLocationPermission)
                .P();
    }

    private void handleLocationPermission(u7.a_2 permissionResult) throws Exception {
        // Results for any other permission name are ignored.
        if (permissionResult.a.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                || permissionResult.a.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
            showLocationPermissionMessage(permissionResult);
    }

    /**
     * Проверяет следующие права:
     * android.permission.ACCESS_FINE_LOCATION;
     * android.permission.ACCESS_COARSE_LOCATION.
     * android.permission.WRITE_EXTERNAL_STORAGE
     * android.permission.READ_EXTERNAL_STORAGE
     * (на Android 13 и выше вместо двух последних - android.permission.POST_NOTIFICATIONS)
     *
     * @return список проверяемых разрешений и значения для них, указывающие на наличие разрешений.
     */
    protected j_2<u7.a_2> requestLocationAndStoragePermission() {
        return buildLocationAndStorageRequest()
                .w(this::handleLocationAndStoragePermission)
                .P();
    }

    private p8.o_2<u7.a_2> buildLocationAndStorageRequest() {
        // On API 33 (TIRAMISU) and above, POST_NOTIFICATIONS replaces the two storage permissions.
        // So SDK 34 asks for three permissions and SDK 30 for four.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return permissionManager
                    .p(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.POST_NOTIFICATIONS
                    );
        } else {
            return permissionManager
                    .p(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    );
        }
    }

    private void handleLocationAndStoragePermission(u7.a_2 permissionResult) throws Exception {
        // This SDK check matches the one in buildLocationAndStorageRequest. Notification results
        // are routed only on API 33 and above, and storage results only below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (permissionResult.a.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissionResult.a.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showLocationPermissionMessage(permissionResult);
            } else if (permissionResult.a.equals(Manifest.permission.POST_NOTIFICATIONS)){
                showNotificationPermissionMessage(permissionResult);
            }
        } else {
            if (permissionResult.a.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissionResult.a.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showLocationPermissionMessage(permissionResult);
            } else if (permissionResult.a.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissionResult.a.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showStoragePermissionMessage(permissionResult);
            }
        }
    }

    protected void showLocationPermissionMessage(u7.a_2 permissionResult) {
        // A true b means there is nothing to report. Otherwise c chooses between the denied text
        // and the never-ask-again text. Both are formatted with the app name and shown with the
        // longer duration.
        if (permissionResult.b) return;

        if (permissionResult.c) {
            showSnackbar(
                    rootLayout,
                    getString(R.string.activity_permissions_location_denied, getString(R.string.app_name)),
                    true
            );
        } else {
            showSnackbar(
                    rootLayout,
                    getString(R.string.activity_permissions_location_never_ask_again, getString(R.string.app_name)),
                    true
            );
        }
    }

    protected void showStoragePermissionMessage(u7.a_2 permissionResult) {
        // Same rule as the location message, using the storage strings.
        if (permissionResult.b) return;

        if (permissionResult.c) {
            showSnackbar(
                    rootLayout,
                    getString(R.string.activity_permissions_storage_denied, getString(R.string.app_name)),
                    true
            );
        } else {
            showSnackbar(
                    rootLayout,
                    getString(R.string.activity_permissions_storage_never_ask_again, getString(R.string.app_name)),
                    true
            );
        }
    }

    protected void showNotificationPermissionMessage(u7.a_2 permissionResult) {
        // Same rule again, with the notification strings.
        if (permissionResult.b) return;

        if (permissionResult.c) {
            showSnackbar(
                    rootLayout,
                    getString(R.string.activity_permissions_notification_denied, getString(R.string.app_name)),
                    true
            );
        } else {
            showSnackbar(
                    rootLayout,
                    getString(R.string.activity_permissions_notification_never_ask_again, getString(R.string.app_name)),
                    true
            );
        }
    }

    /**
     * Проверяет android.permission.READ_CONTACTS.
     *
     * @return значения, указывающие на наличие разрешений.
     */
    public j_2<Boolean> requestContactsPermission() {
        // Requests READ_CONTACTS alone through o; each Boolean result goes to
        // showContactsPermissionMessage.
        return permissionManager
                .o(Manifest.permission.READ_CONTACTS)
                .w(this::showContactsPermissionMessage)
                .P();
    }

    private void showContactsPermissionMessage(boolean enabled) {
        if (enabled)
            return;

        // Here the choice comes from shouldShowRequestPermissionRationale rather than from the
        // result object: true gives the denied text, false gives the never-ask-again text.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            showSnackbar(
                    rootLayout,
                    getString(R.string.activity_permissions_contacts_denied, getString(R.string.app_name)),
                    true
            );
        } else {
            showSnackbar(
                    rootLayout,
                    getString(R.string.activity_permissions_contacts_never_ask_again, getString(R.string.app_name)),
                    true
            );
        }
    }

    /**
     * Отображение сообщений в Activity.
     *
     * @param resId идентификатор ресурса с сообщением.
     */
    public void showMessage(int resId) {
        // Uses the short duration.
        if (rootLayout != null)
            showMessageInView(rootLayout, resId, false);
    }

    /**
     * Отображение сообщения в View.
     *
     * @param view    View, в котором будет отображаться сообщение
     * @param resId   идентификатор ресурса с сообщением
     * @param isTimer отображать ли сообщение дольше обычного.
     */
    protected void showMessageInView(View view, int resId, boolean isTimer) {
        // A resource id of 0 or a null view is skipped, since 0 is never a valid Android resource
        // id.
        if (resId == 0 || (view == null)) return;
        showSnackbar(
                view,
                getString(resId),
                isTimer
        );
    }

    /**
     * Отображение сообщения в View.
     *
     * @param view    View, в котором будет отображаться сообщение
     * @param text    сообщение для отображения.
     * @param isTimer отображать ли сообщение дольше обычного.
     */
    protected void showSnackbar(View view, String text, boolean isTimer) {
        // Null or empty text, or a null view, returns before the previous snackbar is touched, so
        // that snackbar stays on screen.
        if (text == null || text.isEmpty() || view == null) return;
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        // isTimer selects LENGTH_LONG and then sets an explicit 4000 ms duration; otherwise
        // LENGTH_SHORT is used.
        int length = BaseTransientBottomBar.LENGTH_SHORT;
        if (isTimer) {
            length = BaseTransientBottomBar.LENGTH_LONG;
        }
        snackbar = Snackbar.make(
                view,
                text,
                length
        );

        if (isTimer)
            snackbar.setDuration(4000);
        snackbar.setAction(R.string.app_error_dialog_btn, this::onSnackbarActionClick);
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.accent));

        View snackbarLayout = snackbar.getView();

        //Установка цвета фона
        snackbarLayout.setBackgroundColor(Color.BLACK);

        //Установка количества строк
        TextView snackbartext = snackbarLayout.findViewById(R.id.snackbar_text);

        // The text view is found by Material's snackbar_text id, and up to seven lines are
        // allowed. The text color -1 is 0xFFFFFFFF, opaque white, on the black background.
        snackbartext.setMaxLines(7);

        //Установка цвета шрифта
        snackbartext.setTextColor(-1);

        snackbar.show();

    }

    private void onSnackbarActionClick(@SuppressWarnings("unused") View view) {
        // Dismisses whichever snackbar the field holds at click time but does not clear the field;
        // showSnackbar replaces it on the next call.
        snackbar.dismiss();
    }

    /**
     * Отображение текстового сообщения в rootView.
     *
     * @param text сообщение для отображения.
     */
    public void showTextMessage(String text) {
        // Shown with the short duration; showSnackbar drops null or empty text.
        if (rootLayout != null)
            showSnackbar(rootLayout, text, false);
    }
}
