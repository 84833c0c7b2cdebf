package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.order2.PreliminaryOrder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import settings.AppSettings;

/**
 * Entry of the phone number the driver calls for the order.
 */
public class PhoneToDialView extends BaseOverScrollView {

    private EditText phoneEdit;
    private PhoneToDialListener listener;

    public PhoneToDialView(Context context) {
        super(context);
        initViews();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_phone_to_dial_view, this, true);
        phoneEdit = findViewById(R.id.phone_to_dial);
        phoneEdit.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && listener != null) {
                listener.openFlightEditor();
            }
            return actionId == EditorInfo.IME_ACTION_DONE;
        });
        phoneEdit.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && listener != null) {
                listener.onPhoneEditingStarted();
            }
        });
    }

    public String getPhoneNumber() {
        return phoneEdit.getText().toString().trim();
    }

    public void reset() {
        phoneEdit.setText(null);
    }

    @Override
    public void onContentReady() {
        if (isShown()) {
            phoneEdit.requestFocus();
            toggleSoftKeyboard();
        }
    }

    public void setListener(PhoneToDialListener listener) {
        this.listener = listener;
    }

    public interface PhoneToDialListener {
        /**
         * The number is entered (the keyboard's done action): the host takes it, as MainMenuView's
         * phone step and Back do (not onNext, which opens this input from the requirements page).
         */
        void openFlightEditor();

        default void onPhoneEditingStarted() {
        }
    }

    private PreliminaryOrder updatedOrder;
    private MenuCommentView.OrderState workMode = MenuCommentView.OrderState.UNCREATED_ORDER;

    /** The running order's copy whose phone is edited here; its phone is shown. */
    public void setUpdatedOrder(PreliminaryOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
        refreshPhoneView();
    }

    public PreliminaryOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setWorkMode(MenuCommentView.OrderState workMode) {
        this.workMode = workMode;
    }

    /** Shows the edited order's phone, else the user's own. */
    public void refreshPhoneView() {
        String phone = updatedOrder != null ? updatedOrder.getPassengerPhone() : null;
        phoneEdit.setText(phone != null ? phone : AppSettings.getInstance().getDefaultPhone());
    }
}
