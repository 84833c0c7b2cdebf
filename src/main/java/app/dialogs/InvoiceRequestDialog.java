/*
 * Shows one of the InvoiceRequestState outcomes (NO_MAIL_ERROR, REQUEST_ERROR, REQUEST_SUCCESS) in
 * a custom layout and reports the user's choice through InvoiceRequestListener. The state passed
 * to the constructor is also stored in the fragment arguments and read back in onCreateView, so a
 * dialog the system rebuilds still shows the right state. setupViews fills the title, message and
 * two buttons for that state and wires each button to a handler that calls the listener and then
 * dismisses the dialog. onResume sizes the window once it exists.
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

import androidx.annotation.Nullable;

import app.util.DisplayUtils;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class InvoiceRequestDialog extends BaseDialogFragment {
    public enum InvoiceRequestState {
        NO_MAIL_ERROR,
        REQUEST_ERROR,
        REQUEST_SUCCESS,
        UNKNOWN
    }

    public interface InvoiceRequestListener {
        void onCancelled();
        void onResult(boolean isError, boolean isChangeMail);
    }

    /**
     * The UNKNOWN default is always replaced by the constructor argument, and after a recreation by
     * the one kept in the arguments.
     */
    private InvoiceRequestState state = InvoiceRequestState.UNKNOWN;
    private InvoiceRequestListener listener;

    public InvoiceRequestDialog() {
        this(InvoiceRequestState.UNKNOWN);
    }

    public InvoiceRequestDialog(InvoiceRequestState state) {
        this.state = state;
        // The state goes in the arguments too, which the system keeps when it recreates the dialog
        Bundle arguments = new Bundle();
        arguments.putSerializable("state", state);
        setArguments(arguments);
    }

    /**
     * The same four view ids are reused for every state; only their texts, visibility and click
     * handlers change.
     */
    private void setupViews(View rootView) {
        TextView header = rootView.findViewById(R.id.no_mail_dialog_header);
        TextView message = rootView.findViewById(R.id.no_mail_dialog_msg);
        TextView negative = rootView.findViewById(R.id.no_mail_dialog_negative);
        TextView positive = rootView.findViewById(R.id.no_mail_dialog_positive);
        // UNKNOWN changes nothing, so the layout keeps its own texts and the buttons get no click
        // handlers.
        switch (state) {
            case NO_MAIL_ERROR:
                header.setText(R.string.dialog_about_unable_to_cancel_order_title);
                message.setText(R.string.no_mail_dialog_msg);
                negative.setText(R.string.app_cancel);
                positive.setText(R.string.dialog_change_vtm_btn);
                negative.setOnClickListener(this::onNoMailCancelClicked);
                positive.setOnClickListener(this::onNoMailChangeClicked);
                break;
            case REQUEST_SUCCESS:
                header.setText(R.string.invoice_request_dialog_title);
                message.setText(R.string.invoice_request_dialog_msg);
                negative.setText(null);
                // Success has a single button, so the negative one is hidden rather than left
                // empty.
                negative.setVisibility(View.GONE);
                positive.setText(R.string.app_error_dialog_btn);
                positive.setOnClickListener(this::onSuccessOkClicked);
                break;
            case REQUEST_ERROR:
                header.setText(R.string.dialog_about_unable_to_cancel_order_title);
                message.setText(R.string.invoice_request_dialog_error_msg);
                negative.setText(R.string.app_cancel);
                positive.setText(R.string.chat_msg_send_error_repeat);
                negative.setOnClickListener(this::onErrorCancelClicked);
                positive.setOnClickListener(this::onErrorRepeatClicked);
                break;
            case UNKNOWN:
                break;
        }
    }

    private void onNoMailCancelClicked(View view) {
        if (listener != null) {
            listener.onCancelled();

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Reports no error with a mail change requested, that is onResult(false, true); the success OK
     * sends (false, false) and the retry after an error sends (true, false).
     */
    private void onNoMailChangeClicked(View view) {
        if (listener != null) {
            listener.onResult(false, true);

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onSuccessOkClicked(View view) {
        if (listener != null) {
            listener.onResult(false, false);

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onErrorCancelClicked(View view) {
        if (listener != null) {
            listener.onCancelled();

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onErrorRepeatClicked(View view) {
        if (listener != null) {
            listener.onResult(true, false);

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(getActivity() == null) throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        // The no-title feature has to be requested before any content is set on the window, which
        // is why it is done on the freshly created dialog here.
        Dialog result = super.onCreateDialog(savedInstanceState);
        Window window = result.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_invoice_request_layout, container, true);

        // The state is read back from the arguments before setupViews uses it, so the value from
        // construction is not relied on.
        state = (InvoiceRequestState) requireArguments().getSerializable("state");
        setupViews(rootView);
        return rootView;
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

        WindowManager.LayoutParams params = window.getAttributes();
        // The width is 90 percent of the screen width (1080 pixels give 972) and is set here
        // because the dialog window exists by now.
        params.width = (int)(DisplayUtils.getScreenWidth() * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public void setListener(InvoiceRequestListener listener) {
        this.listener = listener;
    }
}
