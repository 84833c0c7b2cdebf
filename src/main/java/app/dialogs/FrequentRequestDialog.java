/*
 * Tells the user that requests come too often and shows a countdown to the next allowed one,
 * redrawn every second. The countdown text comes from AppSettings. A timer started in onResume and
 * stopped in onPause rebuilds the message on each tick, and once the settings report 00:00 the
 * listener is told and the dialog closes itself. The close button does the same: notify, then
 * dismiss.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import base.BaseDialogFragment;

import app.util.DisplayUtils;

import io.reactivex.Observable;

import ru.zenrenix.taxophone.R;

import io.reactivex.disposables.Disposable;

import io.reactivex.schedulers.Timed;

import settings.AppSettings;

import schedulers.MainScheduler;

import logging.ErrorReporter;

public class FrequentRequestDialog extends BaseDialogFragment {

    public interface FrequentRequestListener {
        void onClosed();
    }

    private FrequentRequestListener listener;

    private Disposable timerSubscription;

    private TextView messageView;

    private String buildMessage() {
        String timeToNextRequest = AppSettings.getInstance().getTimeToNextRequest();
        // When the remaining time reads 00:00, the listener is notified and the dialog is
        // dismissed, but a message is still built and returned for the caller to set.
        if (timeToNextRequest.equals("00:00")) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                if (listener != null) {
                    listener.onClosed();
                }
                dialog.dismiss();
            }
        }

        // The time string fills either the call-request text or the SMS text, depending on the
        // mode AppSettings reports.
        return AppSettings.getInstance().isCallRequestMode() ?
                getString(R.string.activity_auth_too_frequent_call_request_error, timeToNextRequest) :
                getString(R.string.activity_auth_too_frequent_sms_error, timeToNextRequest);
    }

    private void setupViews(View rootView) {
        messageView = rootView.findViewById(ru.alneria.sdk.R.id.message);
        messageView.setText(buildMessage());

        TextView title = rootView.findViewById(butterknife.R.id.title);
        title.setText(R.string.dialog_alert_title);

        Button closeButton = rootView.findViewById(R.id.button1);
        closeButton.setText(R.string.app_error_dialog_btn);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (listener != null) {
                listener.onClosed();
            }
            dialog.dismiss();
        }
    }

    private void onTick(Timed tick) throws Exception {
        // messageView is assigned only in onCreateView, so ticks that arrive before it is set are
        // skipped.
        if (messageView != null) {
            messageView.setText(buildMessage());
        }
    }

    private void startTimer() {
        // Emits once per second. timeInterval wraps each tick in a Timed value, observeOn moves
        // delivery to the main thread so the view can be touched, and any error goes to
        // ErrorReporter.
        timerSubscription = Observable.interval(1000, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(MainScheduler.mainThread())
                .subscribe(this::onTick, ErrorReporter.getInstance()::report);
    }

    private void stopTimer() {
        if (timerSubscription != null && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
        }
    }

    private void configureWindow() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        dialog.setCancelable(false);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            return;
        }
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
        if (attributes == null) {
            return;
        }
        // Sets the width to 75% of the screen width, truncated to int; a 1080-pixel screen gives
        // 810.
        attributes.width = (int) (DisplayUtils.getScreenWidth() * 0.75);
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialogWindow.setAttributes(attributes);
    }

    public FrequentRequestListener getListener() {
        return listener;
    }

    public void setListener(FrequentRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_frequent_layout, container, true);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        // Stopping before super.onPause keeps ticks from updating the view while the fragment is
        // paused; onResume starts a fresh subscription.
        stopTimer();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        configureWindow();
        startTimer();
    }

}
