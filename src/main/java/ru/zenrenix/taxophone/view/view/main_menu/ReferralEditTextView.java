package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import promo.PromoCode;
import promo.PromoManager;

import ru.zenrenix.taxophone.R;

import s8.b_2;

/**
 * Field and button for typing a promo or referral code. The server checks the code; a known one
 * joins PromoManager's codes as what the server called it, an unknown one marks the field.
 */
public class ReferralEditTextView extends LinearLayout {

    public interface CodeAddListener {
        void onCodeAdded();
        void onCodesChanged();
    }

    private EditText codeEdit;
    private Button addButton;
    private CodeAddListener listener;
    private b_2 subscription;

    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        codeEdit = new EditText(context);
        codeEdit.setHint(R.string.referral_edit_hint);
        codeEdit.setSingleLine(true);
        addView(codeEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addButton = new Button(context);
        addButton.setText(R.string.referral_edit_add);
        addButton.setOnClickListener(v -> checkTypedCode());
        addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCodeAddListener(CodeAddListener listener) {
        this.listener = listener;
    }

    public void setInteractionEnabled(boolean enabled) {
        codeEdit.setEnabled(enabled);
        addButton.setEnabled(enabled);
    }

    /** Shows the code chosen for the next order, if any. */
    public void onContentReady() {
        String code = PromoManager.getInstance().getSelectedCode();
        if (!TextUtils.isEmpty(code) && !code.contentEquals(codeEdit.getText())) {
            codeEdit.setText(code);
        }
    }

    private void checkTypedCode() {
        String code = codeEdit.getText().toString().trim();
        if (code.isEmpty()) {
            return;
        }
        setInteractionEnabled(false);
        codeEdit.setError(null);
        subscription = PromoManager.getInstance().checkCode(new PromoCode(code, "promo"))
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::onCodeChecked, error -> onCodeRejected());
    }

    private void onCodeChecked(PromoCode checked) {
        setInteractionEnabled(true);
        if ("referral".equals(checked.getType())) {
            PromoManager.getInstance().setReferralCode(checked.getCode());
        } else {
            PromoManager.getInstance().setPromoCode(checked.getCode());
        }
        if (listener != null) {
            listener.onCodesChanged();
            listener.onCodeAdded();
        }
    }

    private void onCodeRejected() {
        setInteractionEnabled(true);
        // Disabled for the check, the field lost its focus: back in it, its error's message shows, not only its mark.
        codeEdit.requestFocus();
        codeEdit.setError(getContext().getString(R.string.referral_edit_wrong_code));
    }

    @Override
    protected void onDetachedFromWindow() {
        if (subscription != null) {
            subscription.e();
        }
        super.onDetachedFromWindow();
    }
}
