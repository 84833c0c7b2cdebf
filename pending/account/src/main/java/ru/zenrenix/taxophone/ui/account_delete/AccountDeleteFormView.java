package ru.zenrenix.taxophone.ui.account_delete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import account.delete.AccountDeleteView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The account deletion form: the hint with the masked phone, the phone input with its helper text,
 * the delete button.
 */
public class AccountDeleteFormView extends LinearLayout implements AccountDeleteView {
    private final TextView hintView;
    private final EditText phoneView;
    private final TextView helperView;
    private final Button deleteButton;

    public AccountDeleteFormView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_account_delete_view, this, true);
        hintView = findViewById(R.id.account_delete_hint);
        phoneView = findViewById(R.id.account_delete_phone);
        helperView = findViewById(R.id.account_delete_helper);
        deleteButton = findViewById(R.id.account_delete_button);
    }

    @Override
    public void setTopBar(TopBarView topBarView, BackCallback listener) {
        topBarView.setTitle(getContext().getString(R.string.screen_account_delete));
        topBarView.setClickListener(v -> {
            if (listener != null) {
                listener.call();
            }
        });
    }

    @Override
    public void setPhoneHint(String hint) {
        hintView.setText(hint);
    }

    @Override
    public void setupForm(String phone, String phonePrefix, String error, Function1<? super String, Unit> onInput, Function0<Unit> onDone) {
        phoneView.setText(phonePrefix);
        phoneView.setSelection(phoneView.length());
        helperView.setText(error);
        phoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onInput.invoke(s.toString());
            }
        });
        phoneView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onDone.invoke();
                return true;
            }
            return false;
        });
    }

    @Override
    public void setDeleteButtonState(boolean enabled) {
        deleteButton.setEnabled(enabled);
    }

    @Override
    public void setButtonClickHandler(Function0<Unit> onClick) {
        deleteButton.setOnClickListener(v -> onClick.invoke());
    }

    @Override
    public void setHelperText(String text) {
        helperView.setText(text);
    }

    @Override
    public View getEditView() {
        return phoneView;
    }
}
