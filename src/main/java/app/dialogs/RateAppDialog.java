/*
 * Asks the user to rate the app, with the choices rate, later and never. Each button stores a
 * fixed action string in ratingAction, calls the matching RateAppListener method, then logs an
 * on_rating_dialog_show analytics event that carries the action. With no listener set, a click
 * neither notifies nor logs anything.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import analytics.Analytics;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class RateAppDialog extends BaseDialogFragment {

    /**
     * Holds the last chosen action. It starts empty, and sendRatingAnalytics skips logging while
     * it is null or empty.
     */
    private String ratingAction = "";

    private RateAppListener listener;

    public interface RateAppListener {
        void onRateApp();

        void onNotNow();

        void onNotRate();
    }

    public void setRatingListener(RateAppListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null)
            throw new IllegalStateException(String.format("Activity is null in %s", this.getClass().getSimpleName()));

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.rate_app_dialog_title)
                .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                .setPositiveButton(R.string.rate_app_dialog_positive_btn, this::onRateClicked)
                .setNeutralButton(R.string.rate_app_dialog_neutral_btn, this::onLaterClicked)
                .setNegativeButton(R.string.rate_app_dialog_negative_btn, this::onNoRateClicked)
                .create();
    }

    private void onRateClicked(DialogInterface pDialog, int which) {
        if (listener != null) {
            // The action is set before the callback and the logging, so sendRatingAnalytics always
            // sees a non-empty value on this path; the positive button, for example, logs action
            // "rate_app".
            ratingAction = "rate_app";
            listener.onRateApp();
            sendRatingAnalytics();
        }
    }

    private void onLaterClicked(DialogInterface pDialog, int which) {
        if (listener != null) {
            ratingAction = "not_now";
            listener.onNotNow();
            sendRatingAnalytics();
        }
    }

    private void onNoRateClicked(DialogInterface pDialog, int which) {
        if (listener != null) {
            ratingAction = "not_rate";
            listener.onNotRate();
            sendRatingAnalytics();
        }
    }

    private void sendRatingAnalytics() {
        // Stops logging when no button has yet set an action.
        if (ratingAction == null || ratingAction.isEmpty()) return;

        Bundle bundle = new Bundle();
        bundle.putString("action", ratingAction);
        Analytics.getInstance().logEvent("on_rating_dialog_show", bundle);
    }
}
