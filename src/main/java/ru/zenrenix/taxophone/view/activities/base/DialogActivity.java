/*
 * Base activity that builds the app's modal dialogs and snackbars and shows them through the
 * support fragment manager. It holds the small pieces of state that keep some of them from
 * stacking. Flags stop the wrong-auth and connection dialogs from being shown twice, and
 * dialogQueue holds dialogs until onResume. timeoutSubscription tracks one pending 30-second
 * action, which scheduleTimeout replaces and onDestroy releases. Several dialogs end the session:
 * logout restarts at InitialActivity, and the force-exit and connection dialogs close the task or
 * the whole process.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import app.dialogs.AppNotAllowedDialog;
import app.dialogs.ChangeVtmDialog;
import app.dialogs.ClientNotRegisteredDialog;
import app.dialogs.DeprecatedVersionDialog;
import app.dialogs.InternetErrorDialog;
import app.dialogs.MessageDialog;
import app.dialogs.NetworkErrorDialog2;
import app.dialogs.OrderAbortedDialog;
import app.dialogs.OrderCostErrorDialog;
import app.dialogs.AttrErrorDialog;
import app.dialogs.WrongAuthDialog;

import app.util.PhoneUtils;

import app.zones.VtmInfo;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import vtm.VtmGroupProvider;

import application.ApplicationProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.ExitActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import base.BaseDialogFragment;

import auth.AuthStorage;

import logging.ErrorReporter;

import errors.ApiErrorCheck;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Активити с возможностью запросить разрешения, отображать различные диалоговые окна и сообщения.
 */
public class DialogActivity extends ViewSwapActivity {

    /**
     * Dialogs waiting for the next onResume, kept in insertion order.
     */
    private final ArrayList<DialogFragment> dialogQueue = new ArrayList<>();
    /**
     * Set on the first showWrongAuthDialog call, and nothing in this class clears it, so that
     * dialog appears at most once per activity instance.
     */
    private boolean wrongAuthShown;
    /**
     * True while the connection retry dialog is up. It is cleared 750 ms after that dialog is
     * dismissed, or at once by showInternetConnectionErrorDialog.
     */
    private boolean connectionDialogShown;
    /**
     * Holds the result of the chain built in scheduleTimeout; it is null when no timeout is
     * pending.
     */
    protected s8.b_2 timeoutSubscription;

    protected void showMobileAppNotAllowedDialog() {
        AppNotAllowedDialog mobileAppNotAllowedDialog = new AppNotAllowedDialog();
        mobileAppNotAllowedDialog.show(getSupportFragmentManager(), "MOBILE_APP_NOT_ALLOWED_DIALOG_TAG");
        // The listener is this::finish, so the dialog's callback closes only this activity, not
        // the task.
        mobileAppNotAllowedDialog.setListener(this::finish);
    }

    /**
     * Отображение диалога ошибки сети.
     *
     * @param listener обработчик выбора пользователя.
     */
    public void showNetworkErrorDialog(NetworkErrorDialog2.NetworkErrorListener listener) {
        NetworkErrorDialog2 dialog = new NetworkErrorDialog2();
        dialog.setListener(listener);
        dialog.setCancelable(false);

        // The choose-VTM option appears when either a VTM choice or a city choice exists. The call
        // option appears only when AuthStorage holds a non-empty phone.
        boolean showVtm = VtmGroupProvider.getInstance().hasVtmChoice() || VtmGroupProvider.getInstance().hasCityChoice();
        dialog.setShowChooseVtm(showVtm);

        boolean showCall = !TextUtils.isEmpty(AuthStorage.getInstance().getPhone());
        dialog.setShowCall(showCall);
        dialog.showWithActivity(getSupportFragmentManager(), "NETWORK_ERROR_DIALOG_TAG", this);
    }

    protected void showOrderCostChangedDialog(OrderCostErrorDialog.OrderCostErrorListener listener) {
        OrderCostErrorDialog dialog = new OrderCostErrorDialog(listener);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
    }

    protected void showForceExitDialog() {
        // Back and outside taps cannot dismiss this dialog. Its callback, exitApp, ends the whole
        // process with status 0 instead of finishing the activity.
        OrderAbortedDialog dialog = new OrderAbortedDialog(DialogActivity::exitApp);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), OrderAbortedDialog.TAG);
    }

    private static void exitApp() {
        Runtime.getRuntime().exit(0);
    }

    protected void showWrongAuthDialog() {
        if (!wrongAuthShown) {
            wrongAuthShown = true;
            WrongAuthDialog wrongAuthDialog = new WrongAuthDialog();
            wrongAuthDialog.setCancelable(false);
            wrongAuthDialog.setListener(this::restartApp);
            if (!wrongAuthDialog.isActive() && !wrongAuthDialog.isAdded())
                wrongAuthDialog.show(getSupportFragmentManager(), "WRONG_AUTH_DIALOG_TAG");
        }
    }

    /**
     * Runs when the timeout fires. It dismisses the dialog's window only if it is still showing,
     * then runs the caller's action. Finally it calls e() on the subscription and clears the
     * field, so onDestroy and the next scheduleTimeout have nothing left to touch.
     */
    private void onTimeoutElapsed(DialogFragment dialog, Runnable action) throws Exception {
        if (dialog != null) {
            Dialog inner = dialog.getDialog();
            if (inner != null && inner.isShowing()) {
                inner.dismiss();
            }
        }

        if (action != null) {
            action.run();
        }

        if (timeoutSubscription != null) {
            timeoutSubscription.e();
            timeoutSubscription = null;
        }
    }

    protected void scheduleTimeout(DialogFragment dialog, Runnable action) {
        // Only one timeout is tracked: a pending one has e() called on it before the field is
        // overwritten.
        if (timeoutSubscription != null) {
            timeoutSubscription.e();
        }
        // 30_000 milliseconds is 30 seconds. The chain is given Schedulers.io() and the Android
        // main-thread scheduler. The two lambdas passed to B are onTimeoutElapsed and
        // ErrorReporter's report, so failures are reported rather than thrown.
        timeoutSubscription = p8.b_2.E(30_000, TimeUnit.MILLISECONDS)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(() -> onTimeoutElapsed(dialog, action), ErrorReporter.getInstance()::report);
    }

    /**
     * Returns false only for an ApiErrorCheck, after showing the wrong-auth dialog. Any other
     * throwable returns true with no UI shown.
     */
    protected boolean handleError(Throwable throwable) {
        if (throwable instanceof ApiErrorCheck) {
            showWrongAuthDialog();
            return false;
        }
        return true;
    }

    /**
     * Добавляет диалог в очередь. Диалоги из очереди отображаются в onResume.
     *
     * @param dialog диалог для отображения.
     */
    public void addDialogToQueue(DialogFragment dialog) {
        // Dialogs added here wait for onResume. One queued while the activity is already resumed
        // stays queued until the next resume.
        dialogQueue.add(dialog);
    }

    protected void logout() {
        // VTM state and the session are cleared before InitialActivity starts, so it comes up with
        // no prior session.
        VtmGroupProvider.getInstance().reset();
        ApplicationProvider.getInstance().clearSession();

        InitialActivity.start(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Calls e() on any pending timeout and drops the reference before the superclass tears the
        // activity down.
        if (timeoutSubscription != null) {
            timeoutSubscription.e();
            timeoutSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dialogQueue != null) {
            // Drains the queue front first, so dialogs appear in the order they were queued. Each
            // one is added with no tag. commitAllowingStateLoss lets the add go through even if
            // the activity state has already been saved.
            while (!dialogQueue.isEmpty()) {
                DialogFragment dialogFragment = dialogQueue.remove(0);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(dialogFragment, null)
                        .commitAllowingStateLoss();
            }
        }
    }

    protected void showInternetConnectionErrorDialog() {
        // Dismisses any dialog tagged INTERNET_CONNECTION_ERROR_DIALOG and clears
        // connectionDialogShown at once, without the 750 ms delay used on normal dismissal, so
        // showConnectionRetryDialog can show it again right away.
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "INTERNET_CONNECTION_ERROR_DIALOG");
        connectionDialogShown = false;
    }

    protected void showCityOfferDialog(ChangeVtmDialog.ChangeVtmListener listener) {
        final ChangeVtmDialog changeVtmDialog = new ChangeVtmDialog();
        changeVtmDialog.setListener(listener);
        changeVtmDialog.setCancelable(false);
        changeVtmDialog.showWithActivity(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
    }

    protected void showClientNotRegisteredDialog() {
        final ClientNotRegisteredDialog clientNotRegisteredDialog = new ClientNotRegisteredDialog();
        clientNotRegisteredDialog.show(
                getSupportFragmentManager(),
                "CLIENT_NOT_REGISTERED_DIALOG_TAG"
        );
    }

    protected void openExitScreen() {
        Intent intent = new Intent(this, ExitActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an ExitActivity already in the task is brought forward and
        // the activities above it are closed. This activity is not finished here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void showCrewTypeChangeSnackbar(View container) {
        // Dismisses any snackbar already on screen so only one is visible.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // The 8000 ms duration overrides LENGTH_LONG, and the action button only dismisses the
        // snackbar.
        snackbar = Snackbar.make(container, R.string.crew_type_change_msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.user_photo_select_dialog_negative, this::dismissSnackbar)
                .setDuration(8000)
                .setActionTextColor(getResources().getColor(R.color.accent))
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        if (transientBottomBar != null) {
                            transientBottomBar.dismiss();
                        }
                    }
                });

        snackbar.show();
    }

    protected void showDeprecatedVersionDialog(DeprecatedVersionDialog.DeprecatedVersionListener listener) {
        final DeprecatedVersionDialog deprecatedVersionDialog = new DeprecatedVersionDialog();
        deprecatedVersionDialog.setListener(listener);
        deprecatedVersionDialog.setCancelable(false);
        deprecatedVersionDialog.showWithActivity(getSupportFragmentManager(), "DEPRECATED_VERSION_DIALOG_TAG", this);
    }

    protected void showCancelOrderErrorDialog() {
        final MessageDialog messageDialog = new MessageDialog();
        messageDialog.setTitle(getString(R.string.dialog_about_unable_to_cancel_order_title));
        messageDialog.setMessage(getString(R.string.available_crews_status_unavailable_status));
        messageDialog.setNeutralText(getString(R.string.app_ok));
        messageDialog.setNeutralListener(messageDialog::dismiss);
        // Shown with no tag; the neutral OK button only dismisses it.
        messageDialog.showWithActivity(getSupportFragmentManager(), null, this);
    }

    /**
     * Action handler for the crew-type snackbar. It also clears the field, so the next show starts
     * from an empty reference.
     */
    private void dismissSnackbar(View view) {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    protected void showAttributeValueErrorDialog(String warning, boolean showOrder, boolean isCrewTypeAttribute, AttrErrorDialog.AttrErrorListener listener) {
        final AttrErrorDialog attrErrorDialog = new AttrErrorDialog();
        // A null or empty warning leaves the dialog's own default text. showOrder controls the
        // positive button and isCrewTypeAttribute controls the company choice.
        if (warning != null && !warning.isEmpty())
            attrErrorDialog.setText(warning);
        attrErrorDialog.setShowPositive(showOrder);
        attrErrorDialog.setSelectCompany(isCrewTypeAttribute);
        attrErrorDialog.setListener(listener);
        attrErrorDialog.setCancelable(false);
        attrErrorDialog.show(getSupportFragmentManager(), "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG");
    }

    private void onConnectionDialogDismissed(InternetErrorDialog dialog, DialogInterface dlg) {
        // The flag is reset 750 ms after dismissal rather than at once, so a retry request within
        // that window is ignored instead of reopening the dialog. The no-argument Handler posts to
        // the calling thread's looper.
        new Handler().postDelayed(this::resetConnectionDialogFlag, 750);
        dialog.dismiss();
    }

    private void resetConnectionDialogFlag() {
        connectionDialogShown = false;
    }

    private InternetErrorDialog.InternetErrorListener createConnectionCallback() {
        return new InternetErrorDialog.InternetErrorListener() {

            @Override
            public void onCall() {
                // Prefers the user's stored phone and falls back to the phone AuthStorage keeps
                // for the current VTM. Dialing happens only when one of them is non-empty. Either
                // way, finishAffinity then closes this activity and the same-affinity activities
                // below it in the task.
                String phone = AuthStorage.getInstance().getPhone();

                if (phone == null || phone.isEmpty()) {
                    VtmInfo vtmInfo = VtmGroupProvider.getInstance().getCurrentVtm();
                    phone = AuthStorage.getInstance().getVtmPhone(vtmInfo);
                }

                if (phone != null && !phone.isEmpty())
                    PhoneUtils.dial(DialogActivity.this, phone);
                ActivityCompat.finishAffinity(DialogActivity.this);
            }

            @Override
            public void onOk() {
                // OK closes the same activities as onCall but does not dial.
                ActivityCompat.finishAffinity(DialogActivity.this);
            }
        };
    }

    protected void showConnectionRetryDialog() {
        // A second call while the dialog is up does nothing.
        if (!connectionDialogShown) {
            connectionDialogShown = true;

            InternetErrorDialog dialog = new InternetErrorDialog();
            dialog.setCancelable(false);
            dialog.setListener(createConnectionCallback());
            dialog.showDialog(getSupportFragmentManager(), "INTERNET_CONNECTION_ERROR_DIALOG");
            // Runs the pending show transaction now so that getDialog can return the created
            // window. If getDialog still returns null, no dismiss listener is attached, and
            // connectionDialogShown stays true until showInternetConnectionErrorDialog clears it.
            getSupportFragmentManager().executePendingTransactions();

            android.app.Dialog d = dialog.getDialog();
            if (d != null) {
                d.setOnDismissListener(dlg -> onConnectionDialogDismissed(dialog, dlg));
            }
        }
    }
}
