/*
 * A custom-layout dialog where the user must tick a checkbox to accept card payment terms before
 * OK reports agreement. On creation it binds the views and sets every control to a disabled, grey
 * state. It then asks PaymentManager for a service id; when the id arrives it is stored as url,
 * and the checkbox, prompt and OK button are enabled. Touching the link opens the url in a browser
 * when it starts with http, and starts AgreementActivity otherwise. Loading or opening errors
 * reach the listener as a string resource id, and the pending request is disposed on dismissal.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import app.payment.PaymentManager;

import base.BaseDialogFragment;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CardAgreementDialog extends BaseDialogFragment {

    public interface CardAgreementListener {
        void onError(int messageId);
        void onCancel();
        void onAgree();
    }

    private TextView promptView;
    private TextView linkView;

    private TextView okButton;
    private View cancelButton;

    private AppCompatCheckBox checkBox;

    private CardAgreementListener listener;

    /**
     * Holds the service id request so onDismiss can dispose it, which stops its callbacks after
     * the dialog is gone.
     */
    private Disposable subscription;

    /**
     * Empty until the service id loads. The link handlers show an error while it is empty, and the
     * prompt handler does nothing.
     */
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is true, so the layout is added to the container here, and when a container
        // is given the returned view is that container.
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_agreement, container, true);

        // The title feature must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(root);
        setupListeners();

        // Views are bound and disabled first because the request's success callback is what
        // enables them.
        loadAgreement();

        return root;
    }

    private void showError() {
        if (listener != null) {
            listener.onError(R.string.activity_agreement_error);
        }
    }

    private void bindViews(View root) {
        checkBox = (AppCompatCheckBox) root.findViewById(R.id.card_agreement_check);

        promptView = (TextView) root.findViewById(R.id.card_agreement_prompt);

        linkView = (TextView) root.findViewById(R.id.card_agreement_link);

        okButton = (TextView) root.findViewById(R.id.card_agreement_ok);
        cancelButton = root.findViewById(R.id.card_agreement_cancel);

        promptView.setMovementMethod(new ScrollingMovementMethod());
    }

    private void onCheckChanged(CompoundButton checkBox, boolean checked) {
        updateOkButton(checked);
    }

    /**
     * Always returns true, so the view consumes the whole gesture. For an http url the underline
     * is added on press and cleared on release, and only the release opens the link. With no url
     * yet, each delivered touch event reports an error.
     */
    private boolean onLinkTouch(View view, MotionEvent event) {
        if (!TextUtils.isEmpty(url)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (url.startsWith("http")) {
                    linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (url.startsWith("http")) {
                    linkView.setPaintFlags(linkView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
                openLink();
            }
        } else {
            showError();
        }
        return true;
    }

    private void onOkClick(View view) {
        // OK is enabled as soon as the id loads, so this checkbox test is what keeps an unticked
        // click from agreeing.
        if (listener != null && checkBox.isChecked()) {
            if (getDialog() != null) {
                listener.onAgree();
                getDialog().dismiss();
            }
        }
    }

    private void onCancelClick(View view) {
        // Cancel closes the dialog even without a listener.
        if (listener != null) {
            listener.onCancel();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Tapping the prompt text also toggles the checkbox, but only after the id has loaded.
     */
    private void onPromptClick(View view) {
        if (!TextUtils.isEmpty(url)) {
            checkBox.setChecked(!checkBox.isChecked());
            updateOkButton(checkBox.isChecked());
        }
    }

    /**
     * A null or empty id leaves every control disabled and url unset. A value not starting with
     * http is also handed to PaymentManager as the selected card id, and it later makes the link
     * open AgreementActivity instead of a browser.
     */
    private void onAgreementLoaded(String paymentServiceId) {
        if (!TextUtils.isEmpty(paymentServiceId)) {
            url = paymentServiceId.trim();

            okButton.setEnabled(true);
            checkBox.setEnabled(true);
            promptView.setEnabled(true);

            if (!url.startsWith("http")) {
                PaymentManager.getInstance().setSelectedCardId(paymentServiceId);
            }

            setLinkColor(R.color.hyperlink_color);
        }
    }

    private void onLoadError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        showError();
    }

    private void loadAgreement() {
        // The resulting Disposable is kept in subscription. A successful result goes to
        // onAgreementLoaded and a failure goes to onLoadError.
        subscription = PaymentManager.getInstance().fetchServiceId()
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::onAgreementLoaded, this::onLoadError);
    }

    private void openLink() {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http")) {
                // The link is marked visited before launching. If no activity can handle the url,
                // startActivity throws, and the link is greyed out with an error instead.
                try {
                    setLinkColor(R.color.hyperlink_visited_color);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    setLinkColor(R.color.disabled_marker_color);
                    showError();
                }
            } else {
                if (getContext() != null) {
                    AgreementActivity.start(getContext());
                }
            }
        } else {
            showError();
        }
    }

    private void setLinkColor(int color) {
        if (getContext() != null) {
            linkView.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }

    /**
     * The enabled state and the colour move together: accent when enabled, secondary text colour
     * when not. The enabled flag is set before the context check, so it changes even while
     * detached; only the colour update is skipped.
     */
    private void updateOkButton(boolean enabled) {
        if (enabled) {
            okButton.setEnabled(true);
            if (getContext() == null) {
                return;
            }
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        } else {
            okButton.setEnabled(false);
            if (getContext() == null) {
                return;
            }
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    private void setupListeners() {
        checkBox.setOnCheckedChangeListener((checkBox1, checked) -> onCheckChanged(checkBox1, checked));
        // Starts disabled so the box cannot be ticked before a service id exists.
        checkBox.setEnabled(false);

        // The link label is the gateway key. It stays grey until the id loads, which turns it the
        // hyperlink colour.
        linkView.setText(PaymentManager.getInstance().getGatewayKey());
        setLinkColor(R.color.disabled_marker_color);
        linkView.setOnTouchListener((view1, event) -> onLinkTouch(view1, event));

        // Applies the grey colour as well as the disabled state.
        updateOkButton(false);
        okButton.setOnClickListener(v -> onOkClick(v));
        okButton.setEnabled(false);

        cancelButton.setOnClickListener(v -> onCancelClick(v));

        promptView.setOnClickListener(v -> onPromptClick(v));
        promptView.setEnabled(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Disposing here stops a slow request from calling back into a dismissed dialog.
        if (subscription != null) {
            subscription.dispose();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Widens the window to the full screen width and lets the height follow the content; the
        // window can be null, hence the checks.
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            if (window != null) {
                final WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getDialog().getWindow().setAttributes(params);
            }
        }
    }

    public void setListener(CardAgreementListener listener) {
        this.listener = listener;
    }
}
