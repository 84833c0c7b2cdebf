/*
 * Custom-layout dialog for a network error, whose wording depends on an AccelerationStatus given
 * at construction. onCreateDialog removes the title bar from the base dialog. onCreateView
 * inflates the layout, binds the four text views and fills them. onResume sizes the window to 90%
 * of the screen width. The two buttons report onTryAgain or onExit to the NetworkErrorListener and
 * then dismiss.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import base.BaseDialogFragment;
import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;

public class NetworkErrorDialog extends BaseDialogFragment {

    /**
     * Fixed for the life of the instance; it chooses the message in getStatusMessage and the
     * button labels in bindContent.
     */
    private final AccelerationStatus status;

    private TextView header;
    private TextView message;
    private TextView tryAgainButton;
    private TextView exitButton;

    private NetworkErrorListener listener;

    /**
     * status may be any of the three enum values or null; null compares unequal to both checked
     * values and behaves like ACCELERATION_UNKNOWN.
     */
    public NetworkErrorDialog(AccelerationStatus status) {
        this.status = status;
    }

    /**
     * Returns an empty string for ACCELERATION_UNKNOWN or null, which leaves the message view
     * blank.
     */
    private String getStatusMessage() {
        if (status == AccelerationStatus.ACCELERATION_USED) {
            return getString(R.string.acceleration_dialog_used_msg);
        }
        if (status == AccelerationStatus.ACCELERATION_NOT_USED) {
            return getString(R.string.acceleration_dialog_not_used_msg);
        }
        return "";
    }

    /**
     * Must run before bindContent, which uses all four fields.
     */
    private void bindViews(View view) {
        header = view.findViewById(R.id.dialog_network_error_header);
        message = view.findViewById(R.id.dialog_network_error_msg);
        tryAgainButton = view.findViewById(R.id.dialog_network_error_try_again);
        exitButton = view.findViewById(R.id.dialog_network_error_exit);
    }

    /**
     * Dismissal sits inside the null check, so with no listener set the click does nothing and the
     * dialog stays open.
     */
    private void onTryAgainClicked(View view) {
        if (listener != null) {
            listener.onTryAgain();
            dismiss();
        }
    }

    /**
     * The same rule applies here: notify, then dismiss, and only when a listener exists.
     */
    private void onExitClicked(View view) {
        if (listener != null) {
            listener.onExit();
            dismiss();
        }
    }

    /**
     * Both known statuses use the same try-again label and differ only in the exit label; for
     * ACCELERATION_UNKNOWN both buttons keep the text from the layout.
     */
    private void bindContent() {
        header.setText(R.string.dialog_alert_title);
        message.setText(getStatusMessage());
        if (status == AccelerationStatus.ACCELERATION_USED) {
            tryAgainButton.setText(R.string.acceleration_dialog_used_positive);
            exitButton.setText(R.string.acceleration_dialog_used_negative);
        } else if (status == AccelerationStatus.ACCELERATION_NOT_USED) {
            tryAgainButton.setText(R.string.acceleration_dialog_used_positive);
            exitButton.setText(R.string.acceleration_dialog_not_used_positive);
        }
        tryAgainButton.setOnClickListener(this::onTryAgainClicked);
        exitButton.setOnClickListener(this::onExitClicked);
    }

    public void setListener(NetworkErrorListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException(
                    String.format("Activity is null in %s", getClass().getSimpleName())
            );
        }

        // The base dialog is reused, and requestFeature is called on its window before any content
        // is set, as Android requires for this flag.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound and filled here, so the status-dependent text is applied each time the
        // view is created.
        View view = inflater.inflate(R.layout.dialog_network_error_custom, container, true);

        bindViews(view);
        bindContent();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // Example: a screen width of 1080 gives 1080 * 0.9 = 972, and the int cast drops any
        // fraction. The height follows the content. The early returns skip sizing when there is no
        // dialog or window yet.
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int)(DisplayUtils.getScreenWidth() * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public interface NetworkErrorListener {
        void onTryAgain();
        void onExit();
    }

    /**
     * ACCELERATION_UNKNOWN gets no message and no label changes.
     */
    public enum AccelerationStatus {
        ACCELERATION_USED,
        ACCELERATION_NOT_USED,
        ACCELERATION_UNKNOWN
    }
}
